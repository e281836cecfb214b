/*
 * Reads and deletes custom field data through ActiveObjects. The main query collects the stored
 * values of one custom field that belong to the latest version of a test case. Test case fields
 * reach the test case directly, while step fields go through the step and its step-by-step script.
 * Deletion removes either a single value or, in a hard delete, a field together with its values
 * and options.
 */
package com.briledex.testmanager.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

import net.java.ao.Query;

public class CustomFieldDAO {

    private final ActiveObjects activeObjects;

    public CustomFieldDAO(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Categories other than TEST_CASE and TEST_STEP return an empty array, not null. A null
     * category throws, since equals is called on it.
     */
    public CustomFieldValueEntity[] getCustomValuesForTestCaseLatestVersion(CustomFieldEntity customFieldEntity) {
        if (customFieldEntity.getCategory().equals(CustomFieldEntity.CustomFieldCategory.TEST_CASE)) {
            return findTestCaseCustomFields(customFieldEntity);
        } else if (customFieldEntity.getCategory().equals(CustomFieldEntity.CustomFieldCategory.TEST_STEP)) {
            return findTestStepCustomFields(customFieldEntity);
        }
        return new CustomFieldValueEntity[0];
    }

    private CustomFieldValueEntity[] findTestStepCustomFields(CustomFieldEntity customFieldEntity) {
        // Joins the value to its step, the step to its script, and the script to the test case
        // whose TEST_SCRIPT_ID points at it. A step value is therefore kept only when its script
        // belongs to a latest-version test case.
        Query query = Query.select()
                .alias(CustomFieldValueEntity.class, "customFieldValue")
                .alias(CustomFieldEntity.class, "customField")
                .alias(StepEntity.class, "step")
                .alias(StepByStepScriptEntity.class, "stepByStepScript")
                .alias(TestCaseEntity.class, "testCase")

                .join(StepEntity.class, "step.ID = customFieldValue.STEP_ID")
                .join(StepByStepScriptEntity.class, "stepByStepScript.ID = step.STEP_BY_STEP_SCRIPT_ID")
                .join(TestCaseEntity.class, "stepByStepScript.ID = testCase.TEST_SCRIPT_ID")
                .join(CustomFieldEntity.class, "customField.ID = customFieldValue.CUSTOM_FIELD_ID")

                .where("customField.ID = ? AND testCase.LATEST_VERSION = ?",
                        customFieldEntity.getID(), true);

        return activeObjects.find(CustomFieldValueEntity.class, query);
    }

    private CustomFieldValueEntity[] findTestCaseCustomFields(CustomFieldEntity customFieldEntity) {
        // Test case values carry TEST_CASE_ID directly, so a single join reaches the test case.
        Query query = Query.select()
                .alias(CustomFieldValueEntity.class, "customFieldValue")
                .alias(CustomFieldEntity.class, "customField")
                .alias(TestCaseEntity.class, "testCase")

                .join(TestCaseEntity.class, "testCase.ID = customFieldValue.TEST_CASE_ID")
                .join(CustomFieldEntity.class, "customField.ID = customFieldValue.CUSTOM_FIELD_ID")

                .where("customField.ID = ? AND testCase.LATEST_VERSION = ?",
                        customFieldEntity.getID(), true);

        return activeObjects.find(CustomFieldValueEntity.class, query);
    }

    public CustomFieldEntity getCustomFieldById(int customFieldId) {
        return activeObjects.get(CustomFieldEntity.class, customFieldId);
    }

    public CustomFieldOptionEntity getCustomFieldOptionById(int optionId) {
        return activeObjects.get(CustomFieldOptionEntity.class, optionId);
    }

    public void deleteCustomFieldValue(CustomFieldValueEntity customFieldValueEntity) {
        activeObjects.delete(customFieldValueEntity);
    }

    /**
     * Removes the rows that reference the field by CUSTOM_FIELD_ID before the field row itself, so
     * no value or option is left pointing at a removed field. Each call is one bulk SQL delete by
     * condition, unlike the single-entity delete above.
     */
    public void hardDeleteCustomField(int customFieldId) {
        activeObjects.deleteWithSQL(CustomFieldValueEntity.class, "CUSTOM_FIELD_ID = ?", customFieldId);
        activeObjects.deleteWithSQL(CustomFieldOptionEntity.class, "CUSTOM_FIELD_ID = ?", customFieldId);
        activeObjects.deleteWithSQL(CustomFieldEntity.class, "ID = ?", customFieldId);
    }
}
