/*
 * Checks that a field lists test run keys that all exist, then replaces the keys with trace-link
 * maps. validate loads the runs through TestRunDAO and keeps them in testRuns. transformValue
 * builds its output only from that list, so validate must run first on the same instance;
 * otherwise testRuns is null and the stream call throws.
 */
package com.briledex.testmanager.service.validation.fieldvalidator;

import com.briledex.testmanager.dao.TestRunDAO;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class TestRunsFieldValidator extends StringListFieldValidator {

    private TestRunDAO testRunDAO;
    /**
     * Holds the runs loaded by the last validate call that reached the lookup.
     */
    private List<TestRunEntity> testRuns;

    public TestRunsFieldValidator(TestRunDAO testRunDAO, String fieldName) {
        super(fieldName);
        this.testRunDAO = testRunDAO;
    }

    @Override
    public ValidationResult validate(JsonModel model) {
        ValidationResult validationResult = super.validate(model);

        if (validationResult.hasError()) {
            return validationResult;
        }

        Object value = model.getField(fieldName);
        if (value == null) {
            return validationResult;
        }

        return validateExistingTestRuns(validationResult, (List<String>) value);
    }

    @Override
    public void transformValue(JsonModel model) {
        Object value = model.getField(fieldName);

        if (value == null) {
            return;
        }

        // The output follows the loaded runs, not the keys, with one map such as {testRunId: 7}
        // per run.
        List testRunTraceLinks = testRuns.stream().map(testRun -> new HashMap<String, Object>() {{
            put("testRunId", testRun.getID());
        }}).collect(Collectors.toList());

        model.setFieldValue(fieldName, testRunTraceLinks);
    }

    private ValidationResult validateExistingTestRuns(ValidationResult validationResult, List<String> testRunKeys) {
        testRuns = testRunDAO.loadTestRunsByKeys(testRunKeys);

        // Missing keys are searched for only when fewer runs came back than keys were given; e.g.
        // keys [A, B, C] loading A and C reports B, while duplicate keys [A, A] loading one run
        // report nothing.
        if (testRuns.size() < testRunKeys.size()) {
            List<String> foundTestRunKeys = testRuns.stream()
                    .map(TestRunEntity::getKey)
                    .collect(Collectors.toList());

            testRunKeys.forEach(testRunKey -> {
                if (!foundTestRunKeys.contains(testRunKey)) {
                    validationResult.addInexistentValueMessage(fieldName, testRunKey, null);
                }
            });
        }

        return validationResult;
    }
}
