/*
 * Before a select-list custom field is updated, finds options that the request archives for the
 * first time and removes them from the field's values on the latest test case versions. A field
 * with another type, or an update with no "options" list, is left alone. The latest-version values
 * are loaded once and then checked against every option that has an id. Single-choice values store
 * one option id in their int column, while multi-choice values store a list of ids in their string
 * column, which CustomFieldUtil reads and writes.
 */
package com.briledex.testmanager.service;

import com.briledex.testmanager.dao.CustomFieldDAO;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.service.utils.CustomFieldUtil;

import java.util.List;
import java.util.Map;

import static com.briledex.testmanager.model.activeobjects.CustomFieldEntity.CustomFieldType.MULTI_CHOICE_SELECT_LIST;
import static com.briledex.testmanager.model.activeobjects.CustomFieldEntity.CustomFieldType.SINGLE_CHOICE_SELECT_LIST;

/**
 * Archiving an option inside custom field deletes it from the custom values
 * of the latest test case versions.
 * This class is responsible for such operation.
 */
public class CustomValueOptionsUpdate {

    private final CustomFieldEntity customField;
    private final Map<String, Object> fields;
    private final CustomFieldDAO customFieldDAO;

    public CustomValueOptionsUpdate(int customFieldId, Map<String, Object> fields, CustomFieldDAO customFieldDAO) {
        // The field is loaded at construction, so update() works on the field's state as it was
        // when this object was created.
        this.customField = customFieldDAO.getCustomFieldById(customFieldId);
        this.fields = fields;
        this.customFieldDAO = customFieldDAO;
    }

    public void update() {
        // The unchecked cast expects the "options" entry to be a list of maps, one per option.
        List<Map<String, Object>> mapOptions = (List<Map<String, Object>>) fields.get("options");

        boolean fieldTypeHasNoCustomOptions = !customField.getType().equals(MULTI_CHOICE_SELECT_LIST) &&
                !customField.getType().equals(SINGLE_CHOICE_SELECT_LIST);

        if (mapOptions == null || fieldTypeHasNoCustomOptions) {
            return;
        }

        CustomFieldValueEntity[] customValuesForTestCaseLatestVersion =
                customFieldDAO.getCustomValuesForTestCaseLatestVersion(customField);
        // Options without an id are new options in the request, and a new option has no existing
        // values to clean up.
        for (Map<String, Object> mapOption : mapOptions) {
            if (mapOption.get("id") != null) {
                deleteArchivedOptionFromCustomValues(customValuesForTestCaseLatestVersion, mapOption, customField);
            }
        }
    }

    private void deleteArchivedOptionFromCustomValues(CustomFieldValueEntity[] customValuesForTestCaseLatestVersion,
                                                      Map<String, Object> mapOption, CustomFieldEntity customField) {
        // The id must be an Integer, because the cast unboxes it. A missing "archived" key counts
        // as false.
        int optionId = (int) mapOption.get("id");
        Boolean archived = getBooleanWithFalseIfNull((Boolean) mapOption.get("archived"));

        CustomFieldOptionEntity customFieldOptionEntity = customFieldDAO.getCustomFieldOptionById(optionId);
        Integer customFieldOptionId = customFieldOptionEntity.getID();

        // Values are changed only when the option goes from not archived to archived. If the
        // stored flag is false and the request says true, values are cleared. If both are true, or
        // the request says false, nothing changes, so repeating the update does no further work.
        boolean becomeArchived = archived && !getBooleanWithFalseIfNull(customFieldOptionEntity.getArchived());
        if (becomeArchived) {
            for (CustomFieldValueEntity customFieldValueEntity : customValuesForTestCaseLatestVersion) {
                if (customField.getType().equals(MULTI_CHOICE_SELECT_LIST)) {
                    deleteMultiChoiceCustomValue(customFieldOptionId, customFieldValueEntity);
                } else if (customField.getType().equals(SINGLE_CHOICE_SELECT_LIST)) {
                    deleteSingleChoiceCustomValue(customFieldOptionId, customFieldValueEntity);
                }
            }
        }
    }

    private boolean getBooleanWithFalseIfNull(Boolean value) {
        return value == null ? false : value.booleanValue();
    }

    private void deleteSingleChoiceCustomValue(Integer customFieldOptionId,
                                               CustomFieldValueEntity customFieldValueEntity) {
        // The comparison is made on the option's Integer id, so a value whose int column is null
        // never matches and stays as it is.
        if (customFieldOptionId.equals(customFieldValueEntity.getIntValue())) {
            customFieldValueEntity.setIntValue(null);
            customFieldValueEntity.save();
        }
    }

    private void deleteMultiChoiceCustomValue(Integer customFieldOptionId,
                                              CustomFieldValueEntity customFieldValueEntity) {
        List<Integer> optionValueIds = CustomFieldUtil.getOptionValueIds(customFieldValueEntity);
        if (optionValueIds.contains(customFieldOptionId)) {
            // customFieldOptionId is an Integer, so this calls remove(Object) and drops the
            // matching id rather than the entry at that position. For example, ids [3, 7, 9] with
            // option 7 become [3, 9], which is then written back as a string.
            optionValueIds.remove(customFieldOptionId);
            customFieldValueEntity.setStringValue(CustomFieldUtil.getOptionValueIdsAsString(optionValueIds));
            customFieldValueEntity.save();
        }
    }
}
