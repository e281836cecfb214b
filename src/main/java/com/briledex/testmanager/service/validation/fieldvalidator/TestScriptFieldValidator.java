/*
 * Checks and reshapes the test script object inside a JSON test case request. validate requires
 * the configured field to hold a map whose type is PLAIN_TEXT, BDD or STEP_BY_STEP, then checks
 * only the keys allowed for that type. Step-by-step scripts also get per-step checks of value
 * types, of step ids against the stored script, and of called test case keys. transformValue later
 * rewrites the same map in place into a nested plainTextScript, bddScript or stepByStepScript
 * entry, adding the stored script's id when its type matches. Step-id checks and test case key
 * lookups both read the stored script's steps, and key lookups fall back to a database query.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.zaldaria.tm4j.automation.exception.AutomationException;
import com.zaldaria.tm4j.automation.transformer.FeatureFileContentBuilder;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.utils.StepVarReplacement;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.Query;

public class TestScriptFieldValidator implements JsonFieldValidator {

    private final ActiveObjects activeObjects;
    private final String fieldName;

    /**
     * The script stored for this test case, or null; when null, an id key on a step is reported as
     * unrecognized and no transform adds an id.
     */
    private final TestScriptEntity currentTestScript;
    /**
     * Must be non-null for BDD scripts, because its key is always read there and its name is used
     * when the request carries no name.
     */
    private final TestCaseEntity testCaseEntity;

    /**
     * Ids of the stored script's steps, filled on first use by getCurentStepIds and then kept for
     * the life of this instance.
     */
    private HashSet<Integer> curentTestScriptStepIds; 

    public TestScriptFieldValidator(ActiveObjects activeObjects, String fieldName,
                                    TestScriptEntity currentTestScript, TestCaseEntity testCaseEntity) {
        this.activeObjects = activeObjects;
        this.fieldName = fieldName;
        this.currentTestScript = currentTestScript;
        this.testCaseEntity = testCaseEntity;
    }

    /**
     * Each failing stage returns at once, so a non-map value or a bad type produces exactly one
     * error and no key checks. A field that is present but null fails the map check and is
     * reported as "null".
     */
    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = new ValidationResult();

        if (!model.hasField(fieldName))
            return validationResult;

        Object value = model.getField(fieldName);
        if (hasWrongType(value)) {
            validationResult.addInvalidValueErrorMessage(fieldName, String.valueOf(value), "object");
            return validationResult;
        }

        Map<String, Object> testScript = (Map<String, Object>) value;
        if (hasInvalidType(testScript)) {
            validationResult.addInvalidTestScriptType(fieldName);
            return validationResult;
        }

        // Type is known here to be non-null and one of the three names, so the final else handles
        // only STEP_BY_STEP.
        if (isPlainText(testScript.get("type").toString())) {
            validatePlainTextFields(validationResult, testScript);
        } else if (isBDD(testScript.get("type").toString())) {
            String testCaseName;
            // A name in the same request wins over the stored name, so the feature file is built
            // with the name being saved; a non-String name would fail the cast.
            if (model.hasField("name")) {
                testCaseName = (String) model.getField("name");
            } else {
                testCaseName = testCaseEntity.getName();
            }
            String testCaseKey = testCaseEntity.getKey();
            validateBDDFields(validationResult, testScript, testCaseName, testCaseKey);
        } else {
            validateStepByStepFields(validationResult, testScript);
        }

        return validationResult;
    }

    /**
     * The casts and the type comparison here do no checks, and any type other than PLAIN_TEXT or
     * BDD goes to the step-by-step branch, so the value is expected to have passed validate. An
     * absent or null field leaves the model untouched.
     */
    @Override
    public void transformValue(JsonModel model) {
        Object value = model.getField(fieldName);
        
        if (!model.hasField(fieldName) || value == null)
            return;

        Map<String, Object> testScript = (Map<String, Object>) value;
        if (TestScriptEntity.Type.PLAIN_TEXT.name().equals(testScript.get("type"))) {
            transformPlainText(testScript);
        } else if (TestScriptEntity.Type.BDD.name().equals(testScript.get("type"))) {
            transformBDD(testScript);
        } else {
            transformStepByStep(testScript);
        }
    }

    private boolean hasWrongType(Object value) {
        return !(value instanceof Map);
    }

    private boolean hasInvalidType(Map<String, Object> testScript) {
        if (!testScript.containsKey("type") || testScript.get("type") == null)
            return true;

        String type = testScript.get("type").toString();
        return !isPlainText(type) && !isStepByStep(type) && !isBDD(type);
    }

    private boolean isBDD(String type) {
        return TestScriptEntity.Type.BDD.name().equals(type);
    }

    private boolean isStepByStep(String type) {
        return TestScriptEntity.Type.STEP_BY_STEP.name().equals(type);
    }

    private boolean isPlainText(String type) {
        return TestScriptEntity.Type.PLAIN_TEXT.name().equals(type);
    }

    private void validatePlainTextFields(ValidationResult validationResult, Map<String, Object> testScript) {
        validatePlainTextOrBDD(validationResult, testScript);
    }

    /**
     * Shared by plain text and BDD: any key other than type and text is reported, under the fixed
     * path testScript rather than fieldName. A missing text key is not reported here.
     */
    private void validatePlainTextOrBDD(ValidationResult validationResult, Map<String, Object> testScript) {
        for (String field : testScript.keySet()) {
            if ( !"type".equals(field) && !"text".equals(field) ) {
                validationResult.addUnrecognizedPlainTextTestScriptFieldErrorMessage( "testScript", field);
            }
        }
    }

    private void validateBDDFields(ValidationResult validationResult,  Map<String, Object> testScript, String testCaseName, String testCaseKey) {
        validateBDDScriptText(validationResult, testScript, testCaseName, testCaseKey);
        validatePlainTextOrBDD(validationResult, testScript);
    }

    /**
     * Only AutomationException from the feature file builder becomes a validation error; any other
     * exception thrown while building passes out of validate.
     */
    private void validateBDDScriptText(ValidationResult validationResult, Map<String, Object> testScript, String testCaseName, String testCaseKey) {
        try {
            new FeatureFileContentBuilder().build(testCaseName, testCaseKey, (String) testScript.get("text"));
        } catch (AutomationException e) {
            validationResult.addInvalidBDDScriptText();
        }
    }

    private void validateStepByStepFields(ValidationResult validationResult, Map<String, Object> testScript) {
        for (String field : testScript.keySet()) {
            if ( !"type".equals(field) && !"steps".equals(field) ) {
                validationResult.addUnrecognizedStepByStepTestScriptFieldErrorMessage("testScript", field);
            }
        }

        // A missing steps key yields null, which fails the list check and is reported as "null"
        // with expected type array.
        validateStepsField(validationResult, testScript.get("steps"));
    }

    private void validateStepsField(ValidationResult validationResult, Object steps) {
        if (hasWrongStepsType(steps)) {
            validationResult.addInvalidValueErrorMessage(fieldName + ".steps", String.valueOf(steps), "array");
            return;
        }

        List stepList = (List) steps;
        validateStepItems(validationResult, stepList);
    }

    private boolean hasWrongStepsType(Object value) {
        return !(value instanceof List);
    }

    /**
     * stepIds collects the ids seen so far in this request to catch repeats, while
     * persistedStepsIds holds the stored script's step ids. An id is checked against the stored
     * ids only if it is an Integer seen for the first time. For example, steps [{id:5},{id:5}]
     * with 5 not stored give one inexistent-id error for steps[0] and one duplicate error for
     * steps[1].
     */
    private void validateStepItems(ValidationResult validationResult, List stepList) {
        ArrayList<Object> stepIds = new ArrayList<>();
        Set<Integer> persistedStepsIds = getCurentStepIds();
        for (int i = 0; i < stepList.size(); ++i) {
            Object step = stepList.get(i);

            // Items that are not objects are reported and skipped, so their fields and ids get no
            // checks.
            if (hasWrongType(step)) {
                validationResult.addInvalidValueErrorMessage(fieldName + ".steps[" + i + "]",
                        String.valueOf(step), "object");
                continue;
            }

            Map<String, Object> stepObject = (Map<String, Object>) step;
            validateStepFields(validationResult, stepObject, i);
            if (validateStepId(stepObject, i, stepIds, validationResult)) {
                Object stepId = stepObject.get("id");
                if (hasNonExistingId(persistedStepsIds, stepObject)) {
                    validationResult.addInexistentValueMessage(fieldName + ".steps[" + i + "].id",
                            stepId.toString());
                }
            }
        } 
    }

    /**
     * Returns an empty set when there is no stored script or it is not step-by-step, so every
     * submitted id then counts as inexistent.
     */
    private Set<Integer> getCurentStepIds() {
        if (curentTestScriptStepIds != null) {
            return curentTestScriptStepIds;
        }

        curentTestScriptStepIds = new HashSet<>();
        if (currentTestScript == null || !(currentTestScript instanceof StepByStepScriptEntity)) {
            return curentTestScriptStepIds;
        }

        for (StepEntity step : ((StepByStepScriptEntity) currentTestScript).getSteps()) {
            curentTestScriptStepIds.add(step.getID());
        }
        return curentTestScriptStepIds;
    }

    private boolean hasNonExistingId(Set<Integer> currentStepsIds, Map<String, Object> step) {
        if (!step.containsKey("id"))
            return false;
        return !currentStepsIds.contains(step.get("id"));
    }

    /**
     * Returns true only for an Integer id not seen earlier in the list, and records it; an absent
     * id returns false with no message. A duplicate is reported once per repeat under fieldName,
     * without the step index.
     */
    private boolean validateStepId(Map<String, Object> stepObject, int index,
                                   ArrayList<Object> currentStepIds, ValidationResult validationResult) {
        if (!stepObject.containsKey("id"))
            return false;

        Object stepId = stepObject.get("id");
        if (!(stepId instanceof Integer)) {
            validationResult.addInvalidValueErrorMessage(fieldName + ".steps[" + index + "].id",
                    String.valueOf(stepId), "integer");
            return false;
        }

        if (currentStepIds.contains(stepId)) {
            validationResult.addDuplicateStepIdsMessage(fieldName);
            return false;
        }
        currentStepIds.add(stepId);
        return true;
    }

    /**
     * Runs three independent checks on each key: whether it is allowed (id only when a stored
     * script exists), whether its value is a string (every key except testCaseKey and id, so
     * unknown keys and null values are flagged too), and whether a non-null testCaseKey is a
     * string that resolves to a test case. A null testCaseKey is accepted.
     */
    private void validateStepFields(ValidationResult validationResult, Map<String, Object> step, int index) {
        for (String field : step.keySet()) {
            if (!("testCaseKey".equals(field) || "description".equals(field) ||
                  "testData".equals(field) || "expectedResult".equals(field)) && 
                (currentTestScript == null || !"id".equals(field)) ) {
                validationResult.addUnrecognizedStepByStepTestScriptFieldErrorMessage(
                        "testScript.steps[" + index + "]", field);
            }

            if (!"testCaseKey".equals(field) && !"id".equals(field) && !(step.get(field) instanceof String)) {
                validationResult.addInvalidValueErrorMessage("testScript.steps[" + index + "]." + field,
                        String.valueOf(step.get(field)), "string");
            }

            if ("testCaseKey".equals(field) && step.get(field) != null &&
                !(step.get(field) instanceof String)) {
                validationResult.addInvalidValueErrorMessage("testScript.steps[" + index + "]." + field,
                        step.get(field).toString(), "string");
            } else if ("testCaseKey".equals(field) && step.get(field) != null &&
                    getCallToTestIdFromKey((String) step.get(field)) == null) {
                String testCaseKey = step.get(field).toString();
                validationResult.addInexistentTestCaseKeyMessage(testCaseKey);
            }
        }
    }

    /**
     * Produces {stepByStepScript: {steps, id?}} in place of the original keys. Each step gets its
     * zero-based list position as index, so index follows the submitted order; the third step, for
     * example, gets index 2.
     */
    private void transformStepByStep(Map<String, Object> testScript) {
        final List<Map<String, Object>> steps = transformSteps(testScript);
        for (int i = 0; i < steps.size(); ++i) {
            steps.get(i).put("index", i);
            // Only non-null text fields are passed through StepVarReplacement; null values stay
            // null.
            if (steps.get(i).get("description") != null)
                steps.get(i).put("description", StepVarReplacement
                        .insertAtWhoSpanTagInContent(steps.get(i).get("description").toString()));
            if (steps.get(i).get("testData") != null)
                steps.get(i).put("testData", StepVarReplacement
                        .insertAtWhoSpanTagInContent(steps.get(i).get("testData").toString()));
            if (steps.get(i).get("expectedResult") != null)
                steps.get(i).put("expectedResult", StepVarReplacement
                        .insertAtWhoSpanTagInContent(steps.get(i).get("expectedResult").toString()));
        }

        // Clearing removes type and steps; the steps list survives because the local variable
        // still holds it.
        testScript.clear();
        HashMap<String, Object> stepByStep =
                new HashMap<String, Object>() {{
                    put("steps", steps);
                }};
        // The stored script's id is attached only when it is also step-by-step, so changing the
        // script type sends no id.
        if (currentTestScript != null && currentTestScript instanceof StepByStepScriptEntity) {
            stepByStep.put("id", currentTestScript.getID());
        }

        testScript.put("stepByStepScript", stepByStep);
    }

    private List<Map<String, Object>> transformSteps(Map<String, Object> testScript) {
        List<Map<String, Object>> steps = (List<Map<String, Object>>) testScript.get("steps");
        for (Map<String, Object> step : steps) {
            transformStep(step);
        }
        return steps;
    }

    /**
     * testCaseKey is removed on both branches; testCaseId becomes the resolved ID, or null when no
     * key is given or the key resolves to nothing.
     */
    private void transformStep(Map<String, Object> step) {
        String testCaseKey = (String) step.get("testCaseKey");
        if (testCaseKey != null) {
            step.put("testCaseId", getCallToTestIdFromKey(testCaseKey));
            step.remove("testCaseKey");
        } else {
            step.put("testCaseId", null);
            step.remove("testCaseKey");
        }
    }

    /**
     * Result is {plainTextScript: {text, id?}}, with the id added only when the stored script is
     * also plain text; transformBDD follows the same pattern under bddScript.
     */
    private void transformPlainText(Map<String, Object> testScript) {
        HashMap<String, Object> plainTextScript = getHashWithText(testScript);
        if (currentTestScript != null && currentTestScript instanceof PlainTextScriptEntity) {
            plainTextScript.put("id", currentTestScript.getID());
        }
        testScript.put("plainTextScript", plainTextScript);
    }

    private void transformBDD(Map<String, Object> testScript) {
        HashMap<String, Object> bddScript = getHashWithText(testScript);
        if (currentTestScript != null && currentTestScript instanceof BDDScriptEntity) {
            bddScript.put("id", currentTestScript.getID());
        }
        testScript.put("bddScript", bddScript);
    }

    /**
     * Text must be read before clear, which empties the caller's map so that only the new nested
     * entry remains after the caller's put.
     */
    private HashMap<String, Object> getHashWithText(Map<String, Object> testScript) {
        final String text = (String) testScript.get("text");
        testScript.clear();
        return new HashMap<String, Object>() {{
            put("text", text);
        }};
    }

    /**
     * Returns the ID of the test case a key names, or null when none is found. A key already
     * called by a step of the stored script resolves to that step's linked test case whatever its
     * version; otherwise only rows with LATEST_VERSION true are considered.
     */
    private Integer getCallToTestIdFromKey(String testCaseKey) {
        // Prefer test cases already called from the current step-by-step script
        if (currentTestScript instanceof StepByStepScriptEntity) {
            for (StepEntity step : ((StepByStepScriptEntity)currentTestScript).getSteps()) {
                if (step.getTestCase() != null && step.getTestCase().getKey().equals(testCaseKey)) {
                    return step.getTestCase().getID();
                }
            }
        }

        // The query sets no ordering, so if several latest-version rows share the key, whichever
        // comes first in the result is used.
        Query query = Query.select().from(TestCaseEntity.class).where("KEY = ? AND LATEST_VERSION = ?",
                testCaseKey, true);
        TestCaseEntity[] testCaseEntities = activeObjects.find(TestCaseEntity.class, query);
        if (testCaseEntities.length > 0) {
            return testCaseEntities[0].getID();
        }

        return null;
    }
}
