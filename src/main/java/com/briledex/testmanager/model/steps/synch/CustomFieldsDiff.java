/*
 * Compares the custom field values of a test case step with those stored on its executed result
 * step, matching values by custom field ID. The constructor takes a snapshot of both sides. The
 * three query methods then split the fields: on the test case step only (add), on both (update),
 * on the result only (remove). Each query reads the snapshot without changing it, so they can be
 * called in any order.
 */
package com.briledex.testmanager.model.steps.synch;

import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.HashedMap;

public class CustomFieldsDiff {

    /**
     * Each value list is paired with an ID list holding the custom field IDs of those values in
     * the same order.
     */
    private List<CustomFieldValueEntity> testPlayerStepCustomFieldValues = new ArrayList<>();
    private List<CustomFieldValueEntity> testCaseStepCustomFieldValues = new ArrayList<>();
    private List<Integer> testPlayerStepCustomFields = new ArrayList<>();
    private List<Integer> testCaseStepCustomFields = new ArrayList<>();

    public CustomFieldsDiff(StepDecorator testCaseStep, TestScriptResultEntity testPlayerStep) {
        // A null array leaves both lists for that side empty, so every query returns an empty
        // result for it.
        if (testPlayerStep.getCustomFieldValues() != null ) {
            testPlayerStepCustomFieldValues = Arrays.asList(testPlayerStep.getCustomFieldValues());
            testPlayerStepCustomFields = Arrays.stream(testPlayerStep.getCustomFieldValues())
                    .map(cfv -> cfv.getCustomField().getID())
                    .collect(Collectors.toList());
        }

        if (testCaseStep.getCustomFieldValues() != null) {
            testCaseStepCustomFieldValues = Arrays.asList(testCaseStep.getCustomFieldValues());
            testCaseStepCustomFields = Arrays.stream(testCaseStep.getCustomFieldValues())
                    .map(cfv -> cfv.getCustomField().getID())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Example: test case field IDs [1, 2, 3] and result field IDs [2, 4] leave [1, 3], so the test
     * case values for fields 1 and 3 are returned. removeAll drops every occurrence of a matching
     * ID.
     */
    public List<CustomFieldValueEntity> customFieldValuesToAdd() {
        ArrayList<Integer> addedCustomFields =  new ArrayList<>(testCaseStepCustomFields);
        addedCustomFields.removeAll(testPlayerStepCustomFields);

        return testCaseStepCustomFieldValues.stream()
                .filter(customFieldValue -> addedCustomFields.contains(customFieldValue.getCustomField().getID()))
                .collect(Collectors.toList());
    }

    /**
     * Each result value is paired with the first test case value that has the same custom field
     * ID. Result values whose field is absent from the test case step are left out, because
     * customFieldValuesToRemove covers them. With the example above, only field 2 is paired.
     */
    public  Map<CustomFieldValueEntity,CustomFieldValueEntity> customFieldValuesToUpdate() {
        Map<CustomFieldValueEntity,CustomFieldValueEntity> customFieldValuesToUpdate = new HashedMap();

        testPlayerStepCustomFieldValues.stream()
                .forEach(testPlayerStepCustomFieldValue ->
                {
                    Optional<CustomFieldValueEntity> matchedTestCaseStepCustomFieldValue = testCaseStepCustomFieldValues.stream()
                            .filter(testCaseStepCustomFieldValue ->
                                    new Integer(testCaseStepCustomFieldValue.getCustomField().getID())
                                            .equals(new Integer(testPlayerStepCustomFieldValue.getCustomField().getID()))).findFirst();

                    if (matchedTestCaseStepCustomFieldValue.isPresent()) {
                        customFieldValuesToUpdate.put(testPlayerStepCustomFieldValue, matchedTestCaseStepCustomFieldValue.get());
                    }
                });

        return customFieldValuesToUpdate;
    }

    /**
     * The mirror of customFieldValuesToAdd. Result IDs [2, 4] minus test case IDs [1, 2, 3] leave
     * [4], so the result value for field 4 is returned.
     */
    public  List<CustomFieldValueEntity> customFieldValuesToRemove() {
        ArrayList<Integer> removedCustomFields =  new ArrayList<>(testPlayerStepCustomFields);
        removedCustomFields.removeAll(testCaseStepCustomFields);

        return testPlayerStepCustomFieldValues.stream()
                .filter(customFieldValue -> removedCustomFields.contains(customFieldValue.getCustomField().getID()))
                .collect(Collectors.toList());
    }
}
