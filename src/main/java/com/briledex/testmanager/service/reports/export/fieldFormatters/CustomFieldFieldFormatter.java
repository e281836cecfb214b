/*
 * Formats one named custom field's value for a result row. Value rows are grouped beforehand by
 * entity id, and format takes the first row in the group whose field name matches.
 * getCustomFieldValue then dispatches on the stored field type to read the matching value column.
 * Select-list types turn stored option ids into option names with a database query on every call,
 * while dates and multi-line text reuse the date and rich-text formatters.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity.CustomFieldType;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.NumberPath;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class CustomFieldFieldFormatter implements FieldFormatter {

    private DatabaseAccessor databaseAccessor;
    private NumberPath<Integer> expression;
    /**
     * Keyed by the integer read through expression; each tuple joins a custom field row (name,
     * type, id) with its value row.
     */
    private Map<Integer, List<Tuple>> groupedCustomFieldValues;
    private String customFieldName;

    public CustomFieldFieldFormatter(DatabaseAccessor databaseAccessor, NumberPath<Integer> expression, String customFieldName,
                                     Map<Integer, List<Tuple>> groupedCustomFieldValues){
        this.databaseAccessor = databaseAccessor;
        this.expression = expression;
        this.customFieldName = customFieldName;
        this.groupedCustomFieldValues = groupedCustomFieldValues;
    }

    @Override
    public String format(Tuple tuple) {
        List<Tuple> customFieldValues = groupedCustomFieldValues.get(tuple.get(expression));
        if (customFieldValues != null) {
            // Only the first value row whose field name equals customFieldName is used; rows for
            // other fields of the same entity are skipped.
            Optional<Tuple> customFieldValue = customFieldValues.stream()
                    .filter(cfv -> cfv.get(TQLTables.CUSTOM_FIELD.name()).equals(customFieldName))
                    .findFirst();
            // Null is returned both when the entity has no value rows and when none of them belong
            // to this field.
            return customFieldValue.isPresent() ? getCustomFieldValue(customFieldValue.get()) : null;
        }
        return null;
    }

    private String getCustomFieldValue(Tuple customFieldValue){
        // Each branch compares the stored type text with the enum constant's toString form, so it
        // must match exactly. An unrecognized type falls through to null.
        if (customFieldValue.get(TQLTables.CUSTOM_FIELD.type()).equals(CustomFieldType.CHECKBOX.toString())) {
            Boolean booleanValue = customFieldValue.get(TQLTables.CUSTOM_FIELD_VALUE.booleanValue());
            // An unset checkbox reads as "false" rather than null, so a checkbox row always yields
            // text.
            return booleanValue != null ? booleanValue.toString() : new Boolean(false).toString();
        } else if (customFieldValue.get(TQLTables.CUSTOM_FIELD.type()).equals(CustomFieldType.DATE.toString())) {
            return new DateFieldFormatter(TQLTables.CUSTOM_FIELD_VALUE.dateValue()).format(customFieldValue);
        } else if (customFieldValue.get(TQLTables.CUSTOM_FIELD.type()).equals(CustomFieldType.DECIMAL.toString())) {
            // Tuple.get on the raw TQL path gives Object, so the cast restores the type.
            Double decimal = (Double) customFieldValue.get(TQLTables.CUSTOM_FIELD_VALUE.decimalValue());
            return decimal != null ? decimal.toString() : null;
        } else if (customFieldValue.get(TQLTables.CUSTOM_FIELD.type()).equals(CustomFieldType.NUMBER.toString())) {
            Integer integerValue = (Integer) customFieldValue.get(TQLTables.CUSTOM_FIELD_VALUE.intValue());
            return integerValue != null ? integerValue.toString() : null;
        } else if (customFieldValue.get(TQLTables.CUSTOM_FIELD.type()).equals(CustomFieldType.SINGLE_LINE_TEXT.toString()) ||
                customFieldValue.get(TQLTables.CUSTOM_FIELD.type()).equals(CustomFieldType.USER_LIST.toString())) {
            // User-list values are returned as the raw stored string, with no further lookup.
            return customFieldValue.get(TQLTables.CUSTOM_FIELD_VALUE.stringValue());
        } else if (customFieldValue.get(TQLTables.CUSTOM_FIELD.type()).equals(CustomFieldType.MULTI_LINE_TEXT.toString())) {
            return new RichTextFieldFormatter(TQLTables.CUSTOM_FIELD_VALUE.stringValue()).format(customFieldValue);
        } else if (customFieldValue.get(TQLTables.CUSTOM_FIELD.type()).equals(CustomFieldType.SINGLE_CHOICE_SELECT_LIST.toString())) {
            return valueForSingleChoice(customFieldValue);
        } else if (customFieldValue.get(TQLTables.CUSTOM_FIELD.type()).equals(CustomFieldType.MULTI_CHOICE_SELECT_LIST.toString())) {
            return valueForMultiChoice(customFieldValue);
        }
        return null;
    }

    private String valueForMultiChoice(Tuple customFieldValue){
        // Null stored text means no options are selected, and the database is not queried.
        if(customFieldValue.get(TQLTables.CUSTOM_FIELD_VALUE.stringValue()) == null){
            return null;
        }
        // selected option ids are stored as a dash-separated string
        List<Integer> optionsIds = Arrays.stream(customFieldValue.get(
                TQLTables.CUSTOM_FIELD_VALUE.stringValue()).split("-"))
                .filter(stringValue -> !StringUtils.isEmpty(stringValue))
                .map(stringValue -> Integer.valueOf(stringValue)).
                collect(Collectors.toList());
        // The query only reads options of this field, matched by its id. Names come back in
        // database order, not stored order, and any id with no option row is simply absent from
        // the result. For example, the stored text "-3-7" splits into "", "3" and "7"; the empty
        // piece is dropped, giving ids [3, 7].
        List<String> optionNames = databaseAccessor.run(connection -> connection
                .select(TQLTables.CUSTOM_FIELD_OPTION.name())
                .from(TQLTables.CUSTOM_FIELD_OPTION)
                .where(TQLTables.CUSTOM_FIELD_OPTION.customFieldId().eq(
                        customFieldValue.get(TQLTables.CUSTOM_FIELD.id())))
                .where(TQLTables.CUSTOM_FIELD_OPTION.id().in(optionsIds))
                .fetch());
        return optionNames.stream().collect(Collectors.joining(","));
    }

    private String valueForSingleChoice(Tuple customFieldValue) {
        // Single choice keeps the option id in the integer column. fetchOne returns null when no
        // option row matches and throws when more than one does.
        if(customFieldValue.get(TQLTables.CUSTOM_FIELD_VALUE.intValue()) == null){
            return null;
        }
        String optionName = databaseAccessor.run(connection -> connection
                .select(TQLTables.CUSTOM_FIELD_OPTION.name())
                .from(TQLTables.CUSTOM_FIELD_OPTION)
                .where(TQLTables.CUSTOM_FIELD_OPTION.customFieldId().eq(
                        customFieldValue.get(TQLTables.CUSTOM_FIELD.id())))
                .where(TQLTables.CUSTOM_FIELD_OPTION.id().eq(
                        customFieldValue.get(TQLTables.CUSTOM_FIELD_VALUE.intValue())))
                .fetchOne());
        return optionName;
    }
}
