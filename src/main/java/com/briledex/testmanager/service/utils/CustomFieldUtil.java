/*
 * Converts custom field values between the text or JSON form the service receives and the typed
 * columns of the ActiveObjects value entity, and back into display values. Each public entry point
 * first gets the field definition, either looked up by name, category and project or passed in. It
 * then dispatches to the CustomFieldValueHandler constant whose name equals the field's type name,
 * and that constant knows which column the type uses and how to parse and validate it. Choice
 * lists store option IDs rather than names: a single choice keeps one ID in the int column, and a
 * multi choice keeps its IDs in the string column wrapped in dashes, such as "-3-7-". Helpers for
 * that format turn names into IDs, IDs back into names, and ID lists into the stored string.
 */
package com.briledex.testmanager.service.utils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Joiner;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity.CustomFieldCategory;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.model.UTCDateAdapter;
import com.briledex.testmanager.service.validation.ValidationResult;
import com.briledex.testmanager.utils.DateUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

public class CustomFieldUtil {

    /**
     * Constants are looked up with valueOf on the field type's name, so every type name needs a
     * constant spelled exactly the same, or valueOf throws IllegalArgumentException. Each constant
     * writes a single entity column, and the key it reports from getMapEntry names that same
     * column.
     */
    private static enum CustomFieldValueHandler {

        SINGLE_LINE_TEXT {
            @Override
            void setValueOnCustomFieldValue(String fieldValue, CustomFieldCategory category,
                                            CustomFieldValueEntity customFieldValue, ActiveObjects activeObjects) {
                // Text is stored unchanged, and neither this method nor validateValue checks its
                // length or content.
                customFieldValue.setStringValue(fieldValue);
            }

            @Override
            AbstractMap.Entry<String, Object> getMapEntry(Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                // The raw object is returned as the value, so it keeps whatever type the caller
                // passed in.
                return new AbstractMap.SimpleEntry<>("stringValue", fieldValue);
            }

            @Override
            public void validateValue(ValidationResult validationResult, String fieldName, Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                //Validate nothing
            }
        }, MULTI_LINE_TEXT {
            @Override
            void setValueOnCustomFieldValue(String fieldValue, CustomFieldCategory category,
                                            CustomFieldValueEntity customFieldValue, ActiveObjects activeObjects) {
                customFieldValue.setStringValue(fieldValue);
            }

            @Override
            AbstractMap.Entry<String, Object> getMapEntry(Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                return new AbstractMap.SimpleEntry<>("stringValue", fieldValue);
            }

            @Override
            public void validateValue(ValidationResult validationResult, String fieldName, Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                //Validate nothing
            }
        }, NUMBER {
            @Override
            void setValueOnCustomFieldValue(String fieldValue, CustomFieldCategory category,
                                            CustomFieldValueEntity customFieldValue, ActiveObjects activeObjects) {
                // new Integer throws NumberFormatException for anything that is not a whole
                // base-ten number, including null, so "12" stores 12 but "12.5" fails.
                customFieldValue.setIntValue(new Integer(fieldValue));
            }

            @Override
            AbstractMap.Entry<String, Object> getMapEntry(Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                return new AbstractMap.SimpleEntry<>("intValue", fieldValue == null ? null : fieldValue);
            }

            @Override
            public void validateValue(ValidationResult validationResult, String fieldName, Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                // Only a java.lang.Integer passes, so a Long, or a Double such as 3.0, gets the
                // number message even when its value is whole. fieldValue must not be null,
                // because toString is called on it.
                if(!(fieldValue instanceof Integer)) {
                    validationResult.addCustomFieldRequiresNumberValueMessage(fieldName, fieldValue.toString());
                }
            }
        }, DECIMAL {
            @Override
            void setValueOnCustomFieldValue(String fieldValue, CustomFieldCategory category,
                                            CustomFieldValueEntity customFieldValue, ActiveObjects activeObjects) {
                // Parsed with Double's string rules, so "2.5" and "1e3" are accepted and a
                // non-numeric string throws NumberFormatException.
                customFieldValue.setDecimalValue(new Double(fieldValue));
            }

            @Override
            AbstractMap.Entry<String, Object> getMapEntry(Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                return new AbstractMap.SimpleEntry<>("decimalValue", (fieldValue == null ? null : fieldValue));
            }

            @Override
            public void validateValue(ValidationResult validationResult, String fieldName, Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                // Any Number subclass passes, including Integer, whereas NUMBER accepts only
                // Integer.
                if(!(fieldValue instanceof Number)) {
                    validationResult.addCustomFieldRequiresNumberValueMessage(fieldName, fieldValue.toString());
                }
            }
        }, DATE {
            @Override
            void setValueOnCustomFieldValue(String fieldValue, CustomFieldCategory category,
                                            CustomFieldValueEntity customFieldValue, ActiveObjects activeObjects) throws Exception {
                // Exceptions from the UTC adapter propagate out through handleCustomField or
                // createOrUpdateCustomFieldValueForTestResult.
                customFieldValue.setDateValue(new UTCDateAdapter().unmarshal(fieldValue));
            }

            @Override
            AbstractMap.Entry<String, Object> getMapEntry(Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) throws Exception {
                // Reported as the input's string form without parsing, so an unparseable date is
                // not caught here; validateValue is where that check happens.
                return new AbstractMap.SimpleEntry<>("dateValue", fieldValue.toString());
            }

            @Override
            public void validateValue(ValidationResult validationResult, String fieldName, Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                // The parse is tried only to see whether it succeeds and its result is discarded.
                // Any exception, not just a parse error, leads to the invalid date message below.
                try {
                    new UTCDateAdapter().unmarshal(fieldValue.toString());
                    return;
                } catch (Exception e) {}
                validationResult.addInvalidCustomFieldDate(fieldName, fieldValue.toString());
            }
        }, SINGLE_CHOICE_SELECT_LIST {
            @Override
            void setValueOnCustomFieldValue(String fieldValue, CustomFieldCategory category,
                                            CustomFieldValueEntity customFieldValue, ActiveObjects activeObjects) {
                // Stores the ID of the option with this name, or null when no option matches, so
                // an unknown name leaves the field unset rather than failing.
                customFieldValue.setIntValue(CustomFieldUtil.getOptionId(
                                                    customFieldValue.getCustomField(), fieldValue, category, activeObjects));
            }

            @Override
            AbstractMap.Entry<String, Object> getMapEntry(Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                // Null input maps to a null ID. Otherwise the name is resolved with the field's
                // own category, so "High" with option ID 12 gives ("intValue", 12).
                return new AbstractMap.SimpleEntry<>("intValue",
                        fieldValue == null ? null : CustomFieldUtil.getOptionId(customField, fieldValue.toString(), customField.getCategory(), activeObjects));
            }

            @Override
            public void validateValue(ValidationResult validationResult, String fieldName, Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                // The option must belong to this exact field and category. The name is trimmed
                // inside the lookup, so " High" matches an option named "High".
                CustomFieldOptionEntity option = CustomFieldUtil.customFieldOptionWithName(fieldValue.toString(),
                                                                                          customField.getCategory(),
                                                                                          customField.getID(),
                                                                                          activeObjects);
                if(option == null) {
                    validationResult.addInexistentCustomFieldOptionMessage(fieldName, fieldValue.toString());
                }
            }
        }, MULTI_CHOICE_SELECT_LIST {
            @Override
            void setValueOnCustomFieldValue(String fieldValue, CustomFieldCategory category,
                                            CustomFieldValueEntity customFieldValue, ActiveObjects activeObjects) {
                 // Stored as dash-wrapped IDs: "Red,Blue" with IDs 3 and 7 becomes "-3-7-". Names
                 // with no matching option are dropped without any error.
                 customFieldValue.setStringValue(CustomFieldUtil.convertCommaSeparatedOptionNamesToSaveFormat(
                                                                                                             fieldValue,
                                                                                                             category,
                                                                                                             customFieldValue.getCustomField(),
                                                                                                             activeObjects));
            }

            @Override
            AbstractMap.Entry<String, Object> getMapEntry(Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                // Produces the same dash-wrapped string that setValueOnCustomFieldValue stores.
                // Unlike the single choice case, null input is not handled, because toString is
                // called on it.
                return new AbstractMap.SimpleEntry<>("stringValue",
                        CustomFieldUtil.convertCommaSeparatedOptionNamesToSaveFormat(
                                                                                      fieldValue.toString(),
                                                                                      customField.getCategory(),
                                                                                      customField,
                                                                                      activeObjects));
            }

            @Override
            public void validateValue(ValidationResult validationResult, String fieldName, Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                // Each comma-separated name is checked on its own, so "Red,Pink" with no Pink
                // option adds a single message, for "Pink".
                for(String value : fieldValue.toString().split(",")) {
                    SINGLE_CHOICE_SELECT_LIST.validateValue(validationResult, fieldName, value, customField, activeObjects);
                }
            }
        }, CHECKBOX {
            @Override
            void setValueOnCustomFieldValue(String fieldValue, CustomFieldCategory category,
                                            CustomFieldValueEntity customFieldValue, ActiveObjects activeObjects) {
                // Boolean.valueOf gives true only for "true" in any letter case, so every other
                // string, including null, stores false.
                customFieldValue.setBooleanValue(Boolean.valueOf(fieldValue));
            }

            @Override
            Map.Entry<String, Object> getMapEntry(Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                // Uses the same parsing as the stored value, applied to the input's string form.
                return new AbstractMap.SimpleEntry<>("booleanValue", Boolean.valueOf(fieldValue.toString()));
            }

            @Override
            public void validateValue(ValidationResult validationResult, String fieldName, Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                //Validate nothing
            }
        }, USER_LIST {
            @Override
            void setValueOnCustomFieldValue(String fieldValue, CustomFieldCategory category,
                                            CustomFieldValueEntity customFieldValue, ActiveObjects activeObjects) {
                // User lists are kept as the raw string, with no parsing or validation.
                customFieldValue.setStringValue(fieldValue);
            }

            @Override
            AbstractMap.Entry<String, Object> getMapEntry(Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                return new AbstractMap.SimpleEntry<>("stringValue", fieldValue);
            }

            @Override
            public void validateValue(ValidationResult validationResult, String fieldName, Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
                //Validate nothing
            }
        };

        /**
         * Parses the incoming string and writes it to this type's column of the given value
         * entity. category is only used by the choice list types, for option lookups.
         */
        abstract void setValueOnCustomFieldValue(String fieldValue, CustomFieldCategory category,
                                                 CustomFieldValueEntity customFieldValue, ActiveObjects activeObjects) throws Exception;

        /**
         * Gives the column key and converted value for an input without touching any entity.
         */
        abstract Map.Entry<String, Object> getMapEntry(Object fieldValue, CustomFieldEntity customField,
                                                       ActiveObjects activeObjects) throws Exception;

        /**
         * Reports problems by adding messages to validationResult rather than throwing; types with
         * no rules leave the result unchanged.
         */
        public abstract void validateValue(ValidationResult validationResult, String fieldName,
                                           Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects);
    }

    /**
     * Turns the stored dash format back into option names joined by ", ", in stored order. "-3-7-"
     * splits into "", "3" and "7"; the empty token matches no ID, and 3 and 7 become, for example,
     * "Red, Blue". IDs with no option on the field are skipped. The string value must not be null.
     */
    public static String getOptionNames(CustomFieldValueEntity customFieldValue) {
        String[] customFieldOptionValues = customFieldValue.getStringValue().split("-");
        List values = new ArrayList();
        for(String customFieldOptionValue : customFieldOptionValues) {
            for(CustomFieldOptionEntity customFieldOption : customFieldValue.getCustomField().getOptions()) {
                if(new Integer(customFieldOption.getID()).toString().equals(customFieldOptionValue)) {
                    values.add(customFieldOption.getName());
                }
            }
        }
        return Joiner.on(", ").join(values);
    }

    /**
     * Parses the same way as getOptionNames but returns the IDs, and gives an empty list when
     * nothing is stored. IDs that are no longer among the field's options are left out.
     */
    public static List<Integer> getOptionValueIds(CustomFieldValueEntity customFieldValue) {
        List<Integer> values = new ArrayList<>();
        if (customFieldValue.getStringValue() != null) {
            String[] customFieldOptionValues = customFieldValue.getStringValue().split("-");
            for (String customFieldOptionValue : customFieldOptionValues) {
                for (CustomFieldOptionEntity customFieldOption : customFieldValue.getCustomField().getOptions()) {
                    if (new Integer(customFieldOption.getID()).toString().equals(customFieldOptionValue)) {
                        values.add(customFieldOption.getID());
                    }
                }
            }
        }
        return values;
    }

    /**
     * Reverses getOptionValueIds: [3, 7] becomes "-3-7-", and an empty list gives null rather than
     * "--".
     */
    public static String getOptionValueIdsAsString(List values) {
        if(values.size() > 0) {
            return "-" + Joiner.on("-").join(values) + "-";
        }
        return null;
    }


    /**
     * Builds the stored multi choice string one name at a time, resolving each through
     * customFieldOptionWithName. If none of the names resolve, the result is a single "-", which
     * isEmpty treats as empty. Duplicate names produce duplicate IDs.
     */
    public static String convertCommaSeparatedOptionNamesToSaveFormat(String optionNamesWithComma,
                                                                      CustomFieldCategory category,
                                                                      CustomFieldEntity customField,
                                                                      ActiveObjects activeObjects) {
        String[] values = optionNamesWithComma.split(",");
        String customFieldStringValue = "";
        for(String singleValue : values) {
            CustomFieldOptionEntity option = customFieldOptionWithName(singleValue,
                                                                       category,
                                                                       customField.getID(),
                                                                       activeObjects);
            if(option != null) {
                // Each found ID gets a dash in front, and the closing dash is added after the
                // loop, so every ID ends up enclosed by dashes.
                customFieldStringValue += "-" + option.getID();
            }
        }
        return customFieldStringValue + "-";
    }

    /**
     * Returns the option's ID, or null when no option of this field and category has that name.
     */
    public static Integer getOptionId(CustomFieldEntity customField,
                                      String optionName,
                                      CustomFieldCategory category,
                                      ActiveObjects activeObjects) {
        CustomFieldOptionEntity option = customFieldOptionWithName(optionName,
                                                                   category,
                                                                   customField.getID(),
                                                                   activeObjects);
        return option != null ? option.getID() : null;
    }

    /**
     * Joins options to their field, so both the field's ID and its category must match. The name
     * is trimmed before comparing and must not be null. If several options share the name, the
     * first row returned is used.
     */
    public static CustomFieldOptionEntity customFieldOptionWithName(String name,
                                                                    CustomFieldCategory category,
                                                                    int customFieldId,
                                                                    ActiveObjects activeObjects) {
        Query query = Query
                .select()
                .alias(CustomFieldEntity.class, "customField")
                .alias(CustomFieldOptionEntity.class, "customFieldOption")
                .join(CustomFieldEntity.class, "customField.ID = customFieldOption.CUSTOM_FIELD_ID")
                .where("customFieldOption.NAME = ? AND customField.CATEGORY = ? AND customField.ID = ?",
                        name.trim(), category, customFieldId);

        CustomFieldOptionEntity[] opts = activeObjects.find(CustomFieldOptionEntity.class, query);

        return opts.length > 0 ? opts[0] : null;
    }

    public static CustomFieldEntity loadCustomField(String name,
                                                    CustomFieldCategory category,
                                                    Long projectId,
                                                    ActiveObjects activeObjects) {

        // Only the ID and TYPE columns are selected, which covers the getID and getType calls made
        // on the result in this class. The first field matching name, category and project is
        // returned, or null if there is none.
        Query query = Query
                .select("ID,TYPE")
                .where("NAME = ? AND CATEGORY = ? AND PROJECT_ID = ?", name, category, projectId);

        CustomFieldEntity[] cf = activeObjects.find(CustomFieldEntity.class, query);

        return cf.length > 0 ? cf[0] : null;
    }

    /**
     * Creates a new value row for the field and fills its typed column, without linking it to a
     * test result or calling save. Returns null when the project has no field with this name and
     * category; parse errors from the handler propagate.
     */
    public static CustomFieldValueEntity handleCustomField(String fieldName,
                                                           String fieldValue,
                                                           CustomFieldCategory category,
                                                           Long projectId,
                                                           ActiveObjects activeObjects) throws Exception {

        CustomFieldEntity customField = loadCustomField(fieldName, category, projectId, activeObjects);

        if(customField != null) {
            CustomFieldValueEntity customFieldValue =
                    activeObjects.create(CustomFieldValueEntity.class);

            customFieldValue.setCustomField(customField);

            // This dispatch depends on the handler constants having the same names as the field
            // types.
            CustomFieldValueHandler handler = CustomFieldValueHandler.valueOf(customField.getType().name());
            handler.setValueOnCustomFieldValue(fieldValue, category, customFieldValue, activeObjects);

            return customFieldValue;
        }
        return null;
    }

    /**
     * Reuses the test result's existing value for the field, or creates one linked to both the
     * field and the test result, then writes the new value and saves it.
     */
    public static CustomFieldValueEntity createOrUpdateCustomFieldValueForTestResult(TestResultEntity testResult,
                                                                                     String fieldName,
                                                                                     String fieldValue,
                                                                                     CustomFieldCategory category,
                                                                                     Long projectId,
                                                                                     ActiveObjects activeObjects) throws Exception {

        CustomFieldEntity customField = loadCustomField(fieldName, category, projectId, activeObjects);

        if(customField != null) {
            // Existing values are matched by field name, not by ID, and the first match is used.
            Optional<CustomFieldValueEntity> foundCustomFieldValue = Arrays.stream(testResult.getCustomFieldValues())
                    .filter(cfv -> cfv.getCustomField().getName().equals(fieldName))
                    .findFirst();

            CustomFieldValueEntity customFieldValue;
            if(foundCustomFieldValue.isPresent()) {
                customFieldValue = foundCustomFieldValue.get();
            } else {
                customFieldValue = activeObjects.create(CustomFieldValueEntity.class);
                customFieldValue.setCustomField(customField);
                customFieldValue.setTestResult(testResult);
            }

            CustomFieldValueHandler handler = CustomFieldValueHandler.valueOf(customField.getType().name());
            handler.setValueOnCustomFieldValue(fieldValue, category, customFieldValue, activeObjects);
            // save persists the changed column, for the reused row as well as the newly created
            // one.
            customFieldValue.save();

            return customFieldValue;
        }
        return null;
    }

    /**
     * Resolves the column key and converted value for a raw input without creating or changing any
     * value entity.
     */
    public static AbstractMap.Entry<String, Object> getMapEntryForCustomFieldValue(Object fieldValue,
                                                                                   CustomFieldEntity customField,
                                                                                   ActiveObjects activeObjects) throws Exception {
        CustomFieldValueHandler handler = CustomFieldValueHandler.valueOf(customField.getType().name());
        return handler.getMapEntry(fieldValue, customField, activeObjects);
    }

    /**
     * Delegates to the type's handler; the text, checkbox and user list types add no messages.
     */
    public static void validateCustomFieldValue(ValidationResult validationResult, String fieldName,
                                                Object fieldValue, CustomFieldEntity customField, ActiveObjects activeObjects) {
        CustomFieldValueHandler handler = CustomFieldValueHandler.valueOf(customField.getType().name());
        handler.validateValue(validationResult, fieldName, fieldValue, customField, activeObjects);
    }

    /**
     * A value counts as empty when its type's column holds nothing meaningful. An unchecked
     * checkbox (false) counts as empty, and so does a multi choice that is null or contains only
     * dashes. Types not listed are never empty.
     */
    public static boolean isEmpty(CustomFieldValueEntity customFieldValue) {
        switch (customFieldValue.getCustomField().getType()) {
            case CHECKBOX:
                return customFieldValue.getBooleanValue() == null
                        || !customFieldValue.getBooleanValue();
            case DATE:
                return customFieldValue.getDateValue() == null;
            case DECIMAL:
                return customFieldValue.getDecimalValue() == null;
            case NUMBER:
                return customFieldValue.getIntValue() == null;
            case MULTI_LINE_TEXT:
            case SINGLE_LINE_TEXT:
            case USER_LIST:
                return StringUtils.isEmpty(customFieldValue.getStringValue());
            case MULTI_CHOICE_SELECT_LIST:
                // Stripping dashes turns "-" into "" but leaves "-3-" as "3", so only a string
                // with no IDs counts as empty.
                return StringUtils.isEmpty(StringUtils.strip(customFieldValue.getStringValue(), "-"));
            case SINGLE_CHOICE_SELECT_LIST:
                return customFieldValue.getIntValue() == null;
            default:
                return false;
        }
    }

    /**
     * Returns the value in display form: dates are formatted by DateUtils, choice IDs are replaced
     * by option names, and other columns are returned as stored.
     */
    public static Object getCustomFieldValueFromType(CustomFieldValueEntity customFieldValue) {
        switch (customFieldValue.getCustomField().getType()) {
            case CHECKBOX:
                return customFieldValue.getBooleanValue();
            case DATE:
                return DateUtils.toDefaultFormat(customFieldValue.getDateValue());
            case DECIMAL:
                return customFieldValue.getDecimalValue();
            case NUMBER:
                return customFieldValue.getIntValue();
            case MULTI_LINE_TEXT:
            case SINGLE_LINE_TEXT:
            case USER_LIST:
                return customFieldValue.getStringValue();
            case MULTI_CHOICE_SELECT_LIST:
                if (customFieldValue.getStringValue() != null && !customFieldValue.getStringValue().isEmpty()) {
                    // Maps each of the field's option IDs to its name so that each stored ID can
                    // be looked up directly.
                    HashMap<Integer, String> options = (HashMap<Integer, String>) Arrays.stream(customFieldValue.getCustomField().getOptions()).collect(Collectors.toMap(Entity::getID, CustomFieldOptionEntity::getName));
                    // Empty tokens from the leading dash are dropped, so "-3-7-" gives ["3", "7"],
                    // which then become, for example, "Red, Blue".
                    List<String> selected = Arrays.stream(customFieldValue.getStringValue().split("-")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                    return selected.stream().map(s -> options.get(Integer.valueOf(s))).collect(Collectors.joining(", "));
                }
                return null;
            case SINGLE_CHOICE_SELECT_LIST:
                if (customFieldValue.getIntValue() == null) {
                    return null;
                }
                // The stored ID is compared with each option's ID, and the result is null if that
                // option no longer exists.
                return Arrays.stream(customFieldValue.getCustomField().getOptions()).filter(customFieldOptionEntity -> customFieldOptionEntity.getID() == (int) customFieldValue.getIntValue()).findFirst().map(CustomFieldOptionEntity::getName).orElse(null);
            default:
                return null;
        }
    }

    /**
     * Adds stored values to the model's customFields map only for names the map lacks, so values
     * already in the model win. For example, a model holding {"Priority": "High"} keeps "High" but
     * gains a stored "Owner". Values that resolve to null are skipped, and nothing happens when
     * the model has no customFields field. That field must hold a HashMap, since it is cast to
     * one.
     */
    public static void mergeAbsentFields(CustomFieldValueEntity[] customFieldValueEntities, JsonModel jsonModel) {

        if (!jsonModel.hasField("customFields")) {
            return;
        }
        Arrays.stream(customFieldValueEntities).forEach(customFieldValue -> {
            String customFieldName = customFieldValue.getCustomField().getName();
            Object value = CustomFieldUtil.getCustomFieldValueFromType(customFieldValue);

            if(value != null) {
                ((HashMap<String, Object>) jsonModel.getField("customFields")).putIfAbsent(customFieldName, value);
            }
        });
    }

}
