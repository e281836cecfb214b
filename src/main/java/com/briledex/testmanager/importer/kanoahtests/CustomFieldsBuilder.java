/*
 * Converts a test case's imported custom field values into value entities bound to the project's
 * custom fields, and saves them against the test case. build walks the input fields and picks the
 * first field mapping with the same name and a compatible type. It then loads the mapped field
 * within the configured project and fills a new value entity according to that field's type.
 * Select-list values are resolved to option ids, and missing options are created on the spot.
 * Parse failures are reported through the ImportResults passed in rather than thrown.
 */
package com.briledex.testmanager.importer.kanoahtests;

import com.zaldaria.atm.fileimporter.elements.CustomFieldElement;
import com.zaldaria.atm.fileimporter.elements.ErrorMessage;
import com.zaldaria.atm.fileimporter.elements.FieldMappingElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.ImportResults;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class CustomFieldsBuilder {
    private ActiveObjects activeObjects;
    private ImportConfig importConfig;
    private List<CustomFieldValueEntity> customFieldValueEntities;

    private CustomFieldsBuilder(){}

    public static CustomFieldsBuilder create(ActiveObjects activeObjects, ImportConfig importConfig) {
        CustomFieldsBuilder customFieldsBuilder = new CustomFieldsBuilder();
        customFieldsBuilder.activeObjects = activeObjects;
        customFieldsBuilder.importConfig = importConfig;
        return customFieldsBuilder;
    }

    public CustomFieldsBuilder build(List<CustomFieldElement> customFields, List<FieldMappingElement> fieldMappings, ImportResults importResults) {

        // Reset on each call so every test case starts with its own list; save iterates it, so
        // build has to run first.
        customFieldValueEntities = new ArrayList<>();

        for (CustomFieldElement customFieldElement: customFields) {

            // A field with no value produces no entity at all, unlike a value that fails to parse.
            if (customFieldElement.getValue() == null) {
                continue;
            }

            List<FieldMappingElement> filteredFieldMappings = filterCustomFieldByNameAndType(fieldMappings, customFieldElement);
            if (filteredFieldMappings.isEmpty()) {
                continue;
            }

            // When several mappings match, only the first in list order is used.
            FieldMappingElement fieldMapping = filteredFieldMappings.get(0);

            // The lookup is limited to the configured project, so a mapping that points at another
            // project's field id finds nothing and the value is skipped.
            CustomFieldEntity[] foundCustomFields = activeObjects.find(CustomFieldEntity.class, Query.select().where(
                    "PROJECT_ID = ? AND ID = ?", importConfig.projectId, fieldMapping.matchedCustomFieldId));

            if (foundCustomFields.length == 0) {
                continue;
            }

            CustomFieldEntity foundCustomField = foundCustomFields[0];

            // The value entity exists before its type is handled. The custom field must be set on
            // it here because the setter helpers read the field name back from it when they report
            // a parse error.
            CustomFieldValueEntity customFieldValue = activeObjects.create(CustomFieldValueEntity.class);
            customFieldValue.setCustomField(foundCustomField);

            // If parsing fails, the entity is still added below with its custom field but no typed
            // value; a type not listed in this chain likewise leaves it without a value.
            if (CustomFieldEntity.CustomFieldType.NUMBER.equals(foundCustomField.getType())) {
                setIntValue(importResults, customFieldElement, customFieldValue);
            } else if(CustomFieldEntity.CustomFieldType.DECIMAL.equals(foundCustomField.getType())) {
                setDecimalValue(importResults, customFieldElement, customFieldValue);
            } else if(CustomFieldEntity.CustomFieldType.CHECKBOX.equals(foundCustomField.getType())) {
                setBooleanValue(importResults, customFieldElement, customFieldValue);
            } else if(CustomFieldEntity.CustomFieldType.DATE.equals(foundCustomField.getType())) {
                setDateValue(importResults, customFieldElement, customFieldValue);
            } else if (CustomFieldEntity.CustomFieldType.SINGLE_LINE_TEXT.equals(foundCustomField.getType()) ||
                    CustomFieldEntity.CustomFieldType.MULTI_LINE_TEXT.equals(foundCustomField.getType())) {
                customFieldValue.setStringValue(customFieldElement.getValue());
            } else if (CustomFieldEntity.CustomFieldType.SINGLE_CHOICE_SELECT_LIST.equals(foundCustomField.getType())) {
                CustomFieldOptionEntity customFieldOption = createAndSaveCustomFieldOption(customFieldElement, foundCustomField);
                // Single-choice values store the option id in the integer column.
                customFieldValue.setIntValue(customFieldOption.getID());
            } else if (CustomFieldEntity.CustomFieldType.MULTI_CHOICE_SELECT_LIST.equals(foundCustomField.getType())) {
                // Multi-choice values are stored instead as a dash-delimited string of ids, built
                // below.
                customFieldValue.setStringValue(buildMultiSelectStringValue(customFieldElement, foundCustomField));
            } else if (CustomFieldEntity.CustomFieldType.USER_LIST.equals(foundCustomField.getType())) {
                customFieldValue.setStringValue(customFieldElement.getValue());
            }

            customFieldValueEntities.add(customFieldValue);
        }

        return this;
    }

    /**
     * Splits the value on commas, finds or creates an option for each trimmed part and joins the
     * option ids between dashes. For input "Red, Blue" resolving to ids 7 and 9, the result is
     * "-7-9-". New options are saved here, during build, not in save.
     */
    private String buildMultiSelectStringValue(CustomFieldElement customFieldElement, CustomFieldEntity foundCustomField) {
        String[] values = customFieldElement.getValue().split(",");
        String stringValue = "-";
        for (String value: values) {
            CustomFieldOptionEntity option = getOptionForValue(foundCustomField, value);
            if (option == null) {
                option = activeObjects.create(CustomFieldOptionEntity.class);
                // The new option's index is the option count read at this moment; with three
                // existing options it gets index 3.
                option.setIndex(foundCustomField.getOptions().length);
                option.setName(value.trim());
                option.setCustomField(foundCustomField);
                option.setArchived(false);
                option.save();
            }
            stringValue += option.getID() + "-";
        }

        return stringValue;
    }

    /**
     * Compares option names exactly with the trimmed value, so a difference in case does not
     * match; returns null when no option matches.
     */
    private CustomFieldOptionEntity getOptionForValue(CustomFieldEntity customField, String value) {
        for (CustomFieldOptionEntity option: customField.getOptions()) {
            if (option.getName().equals(value.trim())) {
                return option;
            }
        }
        return null;
    }

    /**
     * This setter and the three below write the parsed value only when the element reports it can
     * be parsed. Otherwise they record an error with the field name and raw value and leave the
     * entity's value unset.
     */
    private void setDateValue(ImportResults importResults, CustomFieldElement customFieldElement, CustomFieldValueEntity customFieldValue) {
        if (customFieldElement.canParseDate()) {
            customFieldValue.setDateValue(customFieldElement.getUTCDateValue());
        } else {
            importResults.addParsingError(customFieldValue.getCustomField().getName(), customFieldElement.getValue(),
                    ErrorMessage.INVALID_DATE);
        }
    }

    private void setBooleanValue(ImportResults importResults, CustomFieldElement customFieldElement, CustomFieldValueEntity customFieldValue) {
        if (customFieldElement.canParseBoolean()) {
            customFieldValue.setBooleanValue(customFieldElement.getBooleanValue());
        } else {
            importResults.addParsingError(customFieldValue.getCustomField().getName(), customFieldElement.getValue(),
                    ErrorMessage.INVALID_BOOLEAN);
        }
    }

    private void setDecimalValue(ImportResults importResults, CustomFieldElement customFieldElement, CustomFieldValueEntity customFieldValue) {
        if (customFieldElement.canParseNumber()) {
            customFieldValue.setDecimalValue(customFieldElement.getDecimalValue());
        } else {
            importResults.addParsingError(customFieldValue.getCustomField().getName(), customFieldElement.getValue(),
                    ErrorMessage.INVALID_DECIMAL_NUMBER);
        }
    }

    /**
     * NUMBER fields use the same numeric check as DECIMAL and then store the integer form.
     */
    private void setIntValue(ImportResults importResults, CustomFieldElement customFieldElement, CustomFieldValueEntity customFieldValue) {
        if (customFieldElement.canParseNumber()) {
            customFieldValue.setIntValue(customFieldElement.getIntValue());
        } else {
            importResults.addParsingError(customFieldValue.getCustomField().getName(), customFieldElement.getValue(),
                    ErrorMessage.INVALID_INTEGER_NUMBER);
        }
    }

    /**
     * A mapping applies when its name equals the field's name and its type is either null, which
     * matches every field type, or equal to the field's type. The result is copied into a list so
     * the caller can index it.
     */
    private List<FieldMappingElement> filterCustomFieldByNameAndType(List<FieldMappingElement> fieldMappings, final CustomFieldElement customField) {
        return new ArrayList<>(Collections2.filter(fieldMappings, new Predicate<FieldMappingElement>() {
            @Override
            public boolean apply(FieldMappingElement fieldMappingElement) {
                return fieldMappingElement.name.equals(customField.getName()) &&
                        (fieldMappingElement.type == null || fieldMappingElement.type.equals(customField.getType()));
            }
        }));
    }

    /**
     * Reuses this field's option whose name equals the whole raw value, compared without trimming.
     * Otherwise it creates and saves a new option placed after the field's current options.
     */
    private CustomFieldOptionEntity createAndSaveCustomFieldOption(final CustomFieldElement customField, CustomFieldEntity foundCustomField) {

        CustomFieldOptionEntity[] customFieldOptions = activeObjects.find(CustomFieldOptionEntity.class,
                Query.select().where("CUSTOM_FIELD_ID = ?", foundCustomField.getID()));

        Collection<CustomFieldOptionEntity> matchedCustomFieldOptionCollection = Collections2.filter(Arrays.asList(customFieldOptions), new Predicate<CustomFieldOptionEntity>() {
            @Override
            public boolean apply(CustomFieldOptionEntity customFieldOptionEntity) {
                return customFieldOptionEntity.getName().equals(customField.getValue());
            }
        });

        List<CustomFieldOptionEntity> matchedCustomFieldOptions = new ArrayList<>(matchedCustomFieldOptionCollection);

        CustomFieldOptionEntity customFieldOption;

        if (matchedCustomFieldOptions.isEmpty()) {
            customFieldOption = activeObjects.create(CustomFieldOptionEntity.class);
            customFieldOption.setIndex(foundCustomField.getOptions().length);
            customFieldOption.setName(customField.getValue());
            customFieldOption.setCustomField(foundCustomField);
            customFieldOption.setArchived(false);
            customFieldOption.save();
        } else {
            customFieldOption = matchedCustomFieldOptions.get(0);
        }

        return customFieldOption;
    }

    /**
     * Options were already saved during build; this step only links each collected value to the
     * test case and persists it.
     */
    public void save(TestCaseEntity testCase) {
        for (CustomFieldValueEntity customFieldValue: customFieldValueEntities) {
            customFieldValue.setTestCase(testCase);
            customFieldValue.save();
        }
    }

}
