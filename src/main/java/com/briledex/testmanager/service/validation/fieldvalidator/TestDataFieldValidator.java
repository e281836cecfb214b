/*
 * Validates a parameters object holding "variables" (each with a name, a type and an optional
 * dataSet) and "entries" (rows keyed by variable name), then turns it into test data rows.
 * validate checks that entry keys match variable names and that each variable has a name and a
 * known type, plus a dataSet for data-set variables. It also checks that every variable used in
 * the model's testScript steps is defined. transformValue then replaces the field with "testData",
 * one map per entry, and builds data-set cells through DataSetDAO for the project given at
 * construction.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.dao.DataSetDAO;
import com.briledex.testmanager.model.activeobjects.DataSetEntity;
import com.briledex.testmanager.model.activeobjects.DataSetItemEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntryEntity;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.utils.StepVarReplacement;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class TestDataFieldValidator implements JsonFieldValidator {

    private DataSetDAO dataSetDAO;
    private String fieldName;
    private Integer projectId;

    public TestDataFieldValidator(DataSetDAO dataSetDAO, String fieldName, Integer projectId) {
        this.dataSetDAO = dataSetDAO;
        this.fieldName = fieldName;
        this.projectId = projectId;
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        // The field is taken as a Map of lists; a value of another type makes this cast throw.
        Map<String, List> parameters = (Map) model.getField(fieldName);
        ValidationResult validationResult = new ValidationResult();

        if (parameters == null) {
            return validationResult;
        }

        // Each check adds to the same result and none stops the others, so one call can report
        // several problems.
        validateFieldsConsistency(parameters, validationResult);
        validateVariables(parameters, validationResult);
        validateVarsInSteps(parameters, (HashMap<String, Object>) model.getField("testScript"), validationResult);

        return validationResult;
    }

    private void validateVarsInSteps(Map<String, List> parameters, HashMap<String, Object> testScript, ValidationResult validationResult) {
        List<Map<String, String>> variables = parameters.get("variables");
        if (variables == null) {
            return;
        }
        // Variables without a name are skipped here, because validateRequired already reports
        // them.
        List<String> allVariablesDefinedInParameters = variables.stream().map(v -> v.get("name")).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        if (testScript != null && testScript.get("steps") != null) {
            for (Map<String, Object> step : (List<Map<String, Object>>) testScript.get("steps")) {
                List<String> allVariablesInStep = getAllVariablesInStep(step);
                // A step passes when every name extracted from its description, testData and
                // expectedResult is defined; e.g. with only [user] defined, a step using user and
                // env fails.
                if (!allVariablesDefinedInParameters.containsAll(allVariablesInStep)) {
                    validationResult.addUndefinedParametersVariableMessage();
                    // Returning at the first failing step keeps this to one message however many
                    // steps fail.
                    return;
                }
            }
        }

    }

    private List<String> getAllVariablesInStep(Map<String, Object> step) {

        Object description = step.get("description");
        Object testData = step.get("testData");
        Object expectedResult = step.get("expectedResult");

        return new ArrayList<String>() {{
            if (description != null) {
                addAll(StepVarReplacement.extractVariableNamesFromContent(description.toString()));
            }
            if (testData != null) {
                addAll(StepVarReplacement.extractVariableNamesFromContent(testData.toString()));
            }
            if (expectedResult != null) {
                addAll(StepVarReplacement.extractVariableNamesFromContent(expectedResult.toString()));
            }
        }};

    }

    private void validateVariables(Map<String, List> parameters, ValidationResult validationResult) {
        List<Map<String, String>> variables = parameters.get("variables");
        if (variables != null) {
            validateRequired(validationResult, variables);
            validateDataSetVariables(validationResult, variables);
            validateVariableTypes(validationResult, variables);
        }
    }

    private void validateVariableTypes(ValidationResult validationResult, List<Map<String, String>> variables) {
        // distinct makes each unknown type reported once, e.g. types [X, X, Y] with neither
        // permitted give two messages; null types are left to validateRequired.
        List<String> variableTypes = variables.stream().map(v -> v.get("type")).filter(Objects::nonNull).distinct().collect(Collectors.toList());

        // Types are compared with each constant's toString, so the accepted spellings follow that
        // enum.
        List<String> permittedTypes = Arrays.stream(TestDataEntryEntity.Type.values())
                .map(Enum::toString)
                .collect(Collectors.toList());

        variableTypes.forEach(variableType -> {
            if (!permittedTypes.contains(variableType)) {
                validationResult.addInexistentValueMessage("parameters.variables.type", variableType);
            }
        });
    }

    private void validateDataSetVariables(ValidationResult validationResult, List<Map<String, String>> variables) {
        List<Map<String, String>> dataSetVariables = variables.stream().filter(v -> TestDataEntryEntity.Type.DATA_SET.toString().equals(v.get("type"))).collect(Collectors.toList());

        for (Map<String, String> variable : dataSetVariables) {
            // Only the first data-set variable without a dataSet is reported.
            if (variable.get("dataSet") == null) {
                validationResult.addRequiredFieldErrorMessage("parameters.variables.dataSet");
                break;
            }
        }
    }

    private void validateRequired(ValidationResult validationResult, List<Map<String, String>> variables) {
        // The check runs per variable, so three variables without a name give three messages.
        variables.forEach(variable -> {
            if (variable.get("name") == null) {
                validationResult.addRequiredFieldErrorMessage("parameters.variables.name");
            }

            if (variable.get("type") == null) {
                validationResult.addRequiredFieldErrorMessage("parameters.variables.type");
            }
        });
    }

    private void validateFieldsConsistency(Map<String, List> parameters, ValidationResult validationResult) {
        List<Map<String, String>> entries = parameters.get("entries");
        List<Map<String, String>> variables = parameters.get("variables");

        if (entries == null || variables == null) {
            return;
        }

        for (Map<String, String> entry : entries) {
            // Each entry's keys must all be variable names, but an entry may leave variables out:
            // with names [a, b], {a: x} passes and {c: x} fails.
            boolean variablesContainAllEntriesKeys = variables.stream().map(variable -> variable.get("name")).collect(Collectors.toList()).containsAll(entry.keySet());

            if (!variablesContainAllEntriesKeys) {
                // At most one message, since the loop stops at the first entry that does not
                // match.
                validationResult.addCustomMessage("Parameters: Variables and entries must have the same fields.");
                break;
            }
        }
    }

    @Override
    public void transformValue(JsonModel model) {
        Map<String, List> parameters = (Map) model.getField(fieldName);

        if (parameters == null) {
            return;
        }

        List<Map<String, String>> entries = parameters.get("entries");
        List<Map<String, String>> variables = parameters.get("variables");

        if (entries == null || variables == null) {
            // Without both lists there is nothing to build, so the field is left as it is.
            return;
        }

        Object transformedParameters = transformParameters(entries, variables);

        // The built rows are passed on under the target name "testData".
        model.transformField(fieldName, "testData", transformedParameters);
    }

    private Object transformParameters(List<Map<String, String>> entries, List<Map<String, String>> variables) {
        // Builds one map per entry, keyed by variable name; e.g. variables [{name: u, free text},
        // {name: e, data set, dataSet: D}] and entry {u: x, e: y} give {u: {index 0,
        // free_text_input, x}, e: {index 1, data_set, id of item y in D, y}}.
        return entries.stream().map(entry -> new HashMap() {{

            variables.forEach(variable -> {
                String variableName = variable.get("name");
                // index comes from indexOf, which uses map equality, so two identical variable
                // maps both get the first position.
                int index = variables.indexOf(variable);
                // A variable that the entry lacks gets a null value.
                String value = entry.get(variableName);

                // Any type other than free text, including an unknown one, takes the data-set
                // branch.
                put(variableName, isVariableOfFreeTextType(variable) ?
                        createEntryForFreeText(index, value) :
                        createEntryForDataSet(variable.get("dataSet"), index, value));
            });
        }}).collect(Collectors.toList());
    }

    private boolean isVariableOfFreeTextType(Map<String, String> variable) {
        return TestDataEntryEntity.Type.FREE_TEXT.toString().equals(variable.get("type"));
    }

    private HashMap createEntryForDataSet(String dataSetName, int index, String value) {
        // Called once per data-set cell, so the DAO is used entries times data-set variables
        // times.
        DataSetEntity dataSet = dataSetDAO.loadOrCreateDataSetByProject(dataSetName, projectId);
        DataSetItemEntity dataSetItem = dataSetDAO.loadOrCreateDataSetItemForDataSet(dataSet, value);

        return new HashMap() {
            {
                put("index", index);
                put("type", "data_set");
                put("dataSetItemId", dataSetItem.getID());
                put("value", value);
            }
        };
    }

    private HashMap createEntryForFreeText(int index, String value) {
        return new HashMap() {
            {
                put("index", index);
                put("type", "free_text_input");
                put("value", value);
            }
        };
    }

}
