/*
 * Collects human-readable validation error messages in the order they are added and reports
 * failure as soon as the list is non-empty. Each add method formats one fixed English sentence
 * from the field name and offending value, and addAll merges the messages of several results into
 * this one. The field validators create one instance per validate call, append to it, and return
 * it so the caller can test hasError or serialise the list.
 */
package com.briledex.testmanager.service.validation;

import com.google.common.base.Joiner;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB uses field access here, so errorMessages itself is what gets serialised, with no getter
 * involved.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidationResult {
    /**
     * Insertion order is preserved, so messages come out in the order the checks ran.
     */
    private final List<String> errorMessages = new ArrayList<>();

    /**
     * A result counts as failed once a single message exists; there is no separate success flag.
     */
    public boolean hasError() {
        return !this.errorMessages.isEmpty();
    }

    /**
     * Returns the live list rather than a copy, so a caller that adds to it also changes hasError.
     */
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void addRequiredFieldErrorMessage(String fieldName) {
        errorMessages.add("The field " + fieldName + " is required.");
    }

    public void addInexistentKeyMessage(String fieldName, String key) {
        errorMessages.add("The key " + key + " cannot be found for field " + fieldName + ".");
    }

    public void addInexistentKeyMessage(String fieldName, String key, String projectKey) {
        errorMessages.add("The key " + key + " was not found for field " + fieldName + " on project " + projectKey + ".");
    }

    public void addUndefinedParametersVariableMessage() {
        errorMessages.add("Test steps cannot use variables that are not defined in parameters.variables.");
    }

    public void addInexistentProjectMessage(String fieldName, String projectKey) {
        errorMessages.add("The project " + projectKey + " was not found for field " + fieldName + ".");
    }

    public void addInexistentUserMessage(String fieldName, String userKey) {
        errorMessages.add("The user " + userKey + " was not found for field " + fieldName + ".");
    }
    
    /**
     * With project "PRJ" this gives "The value X was not found for field f on project PRJ."; with
     * a null projectKey the project clause is dropped.
     */
    public void addInexistentValueMessage(String fieldName, String value, String projectKey) {
        String message = "The value " + value + " was not found for field " + fieldName;

        if (projectKey != null) {
            message += " on project " + projectKey;
        }

        
        errorMessages.add(message + ".");
    }
    
    /**
     * Unlike most messages here, no closing period is appended.
     */
    public void addInexistentTestCaseKeyMessage(String value) {
 	   String message = "The testCaseKey " + value + " was not found";
 	   
 	  errorMessages.add(message);  	
 	}

    /**
     * Delegates with a null project key, which leaves out the "on project" clause.
     */
    public void addInexistentValueMessage(String fieldName, String value) {
        addInexistentValueMessage(fieldName, value, null);
    }

    public void addCustomFieldRequiresNumberValueMessage(String fieldName, String value) {
        errorMessages.add("The value " + value + " is invalid for custom field " + fieldName + ". It expects a number value.");
    }

    /**
     * For constants [A, B] the message ends "Possible values are: A, B", with no closing period.
     */
    public void addInexistentEnumValueMessage(List<String> enumConstants, String fieldName, String enumValue) {
        errorMessages.add("The value " + enumValue + " was not found for field " + fieldName + ". Possible values are: " + Joiner.on(", ").join(enumConstants));
    }

    /**
     * Copies every message from each given result, in list order, without changing the source
     * results.
     */
    public void addAll(List<ValidationResult> validationResults) {
        for (ValidationResult validationResult : validationResults) {
            errorMessages.addAll(validationResult.errorMessages);
        }
    }

    public void addCustomMessage(String message) {
        errorMessages.add(message);
    }

    public void addInexistentCustomFieldMessage(String fieldName) {
        errorMessages.add("The custom field " + fieldName + " was not found.");
    }

    public void addInexistentCustomFieldOptionMessage(String fieldName, String option) {
        errorMessages.add("The option " + option + " was not found for custom field " + fieldName + ".");
    }

    public void addInvalidCustomFieldDate(String fieldName, String value) {
        errorMessages.add("The value " + value + " is invalid for custom field " + fieldName + ". It expects a date value.");
    }

    /**
     * The type word passes through addArticle, so "integer" reads "an integer" and "object" reads
     * "an object".
     */
    public void addInvalidValueErrorMessage(String fieldName, String value, String desiredType) {
        errorMessages.add("The value " + value + " is invalid for field " + fieldName + ". It should be " + addArticle(desiredType) + ".");
    }

    public void addUnrecognizedFieldErrorMessage(String fieldName, List<String> allowedFields) {
        errorMessages.add("The field " + fieldName + " is unrecognized. " +
                "Allowed fields are: " + Joiner.on(", ").join(allowedFields) + ".");
    }

    public void addInvalidTestScriptType(String fieldName) {
        // The two allowed type names come from the TestScriptEntity.Type constants, so renaming
        // them changes this text.
        errorMessages.add("The field " + fieldName + " requires the property 'type' having one of these values: " + TestScriptEntity.Type.PLAIN_TEXT + ", " + TestScriptEntity.Type.STEP_BY_STEP + ".");
    }

    public void addUnrecognizedPlainTextTestScriptFieldErrorMessage(String fieldName, String testScriptFieldName) {
        errorMessages.add("Unrecognized " + fieldName + " property " + testScriptFieldName + ". " +
                "A test script of type plain text can only have the properties type and text.");
    }

    public void addUnrecognizedStepByStepTestScriptFieldErrorMessage(String fieldName, String testScriptFieldName) {
        errorMessages.add("Unrecognized " + fieldName + " property " + testScriptFieldName + ". " +
                "A test script of type step-by-step can only have the properties type and steps having id, description, testData, expectedResult and testCaseKey.");
    }

    public void addDuplicateStepIdsMessage(String fieldName) {
        errorMessages.add("The value of field " + fieldName + " is invalid. " +
                "It has steps with duplicate id values. They should be unique.");
    }
    
    /**
     * Only a lowercase leading vowel selects "an"; the regex is case-sensitive, so "Integer" would
     * get "a".
     */
    private String addArticle(String sentence) {
        return (sentence.matches("(a|e|i|o|u).*") ? "an " : "a ") + sentence;
    }

    public void addInvalidFolderName(String fieldName) {
        errorMessages.add("Field " + fieldName + " must begin with forward slash and backslashes are not allowed.");
    }

    public void addInvalidFolderNameForUpdate(String fieldName) {
        errorMessages.add("Field " + fieldName + " must not contain forward slash or backslashes.");
    }

    /**
     * The listed names match the keys FolderTypeValidator accepts.
     */
    public void addinvalidFolderType(String fieldName) {
        errorMessages.add("The value of field " + fieldName + " is invalid. Allowed values are TEST_CASE, TEST_RUN and TEST_PLAN");
    }
    
    public void addNotFoundProjectMessage(String projectKey) {
        errorMessages.add("Project with key " + projectKey + " not found."); 
    }
    
    public void addCouldNotFindAnyMappedTestCases() {
        errorMessages.add("Couldn't find any mapped test cases"); 
    }

    public void addNotFoundTestCaseMessage(String testCaseKey) {
        errorMessages.add("Test Case with key " + testCaseKey + " not found."); 
    }
    
	public void addInvalidBDDScriptText () {
		errorMessages.add("Invalid BDD Script");
	}
	
}
