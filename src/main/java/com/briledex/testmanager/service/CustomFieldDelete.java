/*
 * Deletes one custom field in one of two ways, chosen by its category. Test case and test step
 * fields are archived, not removed: the field and each of its options are flagged and saved, and
 * the field's values on the latest test case versions are deleted through the DAO. Fields of any
 * other category are removed by the DAO's hard delete. Each instance is bound to one field id and
 * DAO, and delete() does all the work.
 */
package com.briledex.testmanager.service;

import com.briledex.testmanager.dao.CustomFieldDAO;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;

import static com.briledex.testmanager.model.activeobjects.CustomFieldEntity.CustomFieldCategory.TEST_CASE;
import static com.briledex.testmanager.model.activeobjects.CustomFieldEntity.CustomFieldCategory.TEST_STEP;

public class CustomFieldDelete {

    private final int customFieldId;
    private final CustomFieldDAO customFieldDAO;


    public CustomFieldDelete(int customFieldId, CustomFieldDAO customFieldDAO) {
        this.customFieldId = customFieldId;
        this.customFieldDAO = customFieldDAO;
    }

    public void delete() {

        // The id must resolve to an existing entity, because its category is read right away in
        // both branches.
        CustomFieldEntity customFieldEntity = customFieldDAO.getCustomFieldById(customFieldId);

        if (shouldSoftDeleteCustomField(customFieldEntity)) {
            softDeleteCustomField(customFieldEntity);
        } else {
            hardDeleteCustomField(customFieldId);
        }

    }

    /**
     * Only these two categories keep an archived row; every other category falls through to the
     * hard delete.
     */
    private boolean shouldSoftDeleteCustomField(CustomFieldEntity customFieldEntity) {
        return customFieldEntity.getCategory().equals(TEST_CASE) || customFieldEntity.getCategory().equals(TEST_STEP);
    }

    private void softDeleteCustomField(CustomFieldEntity customFieldEntity) {

        // The field is archived and saved before its options, so the field is flagged even when it
        // has no options.
        customFieldEntity.setArchived(true);
        customFieldEntity.save();

        for (CustomFieldOptionEntity customFieldOptionEntity : customFieldEntity.getOptions()) {
            customFieldOptionEntity.setArchived(true);
            customFieldOptionEntity.save();
        }

        // Only values on the latest test case versions are deleted, so values stored on older
        // versions keep their data.
        CustomFieldValueEntity[] customFieldValueEntities = customFieldDAO.getCustomValuesForTestCaseLatestVersion(customFieldEntity);
        for (CustomFieldValueEntity customFieldValueEntity : customFieldValueEntities) {
            customFieldDAO.deleteCustomFieldValue(customFieldValueEntity);
        }

    }

    private void hardDeleteCustomField(int customFieldId) {
        customFieldDAO.hardDeleteCustomField(customFieldId);
    }
}
