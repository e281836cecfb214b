/*
 * Carries one statement from KqlQuery to the transformers and builders: the field name, the
 * upper-case operator, the ids of the custom fields it names and the value's source text. Values
 * are not stored parsed. getValuesAsString() reads rawValue again with a KqlReader on every call,
 * and getValueAsString() takes the first of those values.
 */
package com.zaldaria.atm.kqlfilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One "field operator value" part of a KQL query. The value is kept as written: a double-quoted
 * text, a bare word or number, or a list in parentheses such as ("a", "b", EMPTY). The bare words
 * EMPTY and NULL stand for no value and read as null.
 */
public class KqlStatement {

    private final String fieldName;
    private final String operator;
    /**
     * Empty when the field is not a custom field; KqlQuery then picks the builder and transformer
     * by the field name.
     */
    private final List<Integer> customFieldIds;
    private final String rawValue;

    public KqlStatement(String fieldName, String operator, List<Integer> customFieldIds, String rawValue) {
        this.fieldName = fieldName;
        this.operator = operator;
        this.customFieldIds = customFieldIds;
        // A null value becomes EMPTY, which reads back as one null value.
        this.rawValue = rawValue == null ? "EMPTY" : rawValue.trim();
    }

    /**
     * The custom field ids come comma-separated; "" means the statement is on no custom field.
     */
    public KqlStatement(String fieldName, String operator, String customFieldIds, String rawValue) {
        // "12, 15" gives [12, 15]; an id that is not a whole number makes Integer.valueOf throw
        // NumberFormatException.
        this(fieldName, operator, customFieldIds.trim().isEmpty() ? Collections.emptyList()
                : Arrays.stream(customFieldIds.split(",")).map(id -> Integer.valueOf(id.trim())).collect(Collectors.toList()),
                rawValue);
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Upper case, with single spaces: =, !=, >, >=, <, <=, ~, IN, NOT IN, IS or IS NOT.
     */
    public String getOperator() {
        return operator;
    }

    public List<Integer> getCustomFieldIds() {
        return customFieldIds;
    }

    public String getRawValue() {
        return rawValue;
    }

    /**
     * The first value without its quotes; null for EMPTY.
     */
    public String getValueAsString() {
        // The list always holds at least one entry, so get(0) always has an element.
        return getValuesAsString().get(0);
    }

    /**
     * Every value of a list, or the single value, without quotes; null stands for EMPTY.
     */
    public List<String> getValuesAsString() {
        KqlReader reader = new KqlReader(rawValue);
        List<String> values = new ArrayList<>();
        if (!reader.next('(')) {
            // When the value is not a list, a quoted value loses its quotes and escapes. A bare
            // value is taken whole: 42 stays "42" and EMPTY becomes null.
            values.add(reader.startsWith('"') ? reader.readQuoted() : toValue(rawValue));
            return values;
        }
        do {
            // ("Draft", EMPTY) gives ["Draft", null]; the closing parenthesis is not checked here.
            values.add(reader.startsWith('"') ? reader.readQuoted() : toValue(reader.readUntil(",)")));
        } while (reader.next(','));
        return values;
    }

    private static String toValue(String word) {
        // Matches in any case, so "empty" and "Null" also give null.
        return "EMPTY".equalsIgnoreCase(word) || "NULL".equalsIgnoreCase(word) ? null : word;
    }

    @Override
    public String toString() {
        // For example: status IN ("Draft", EMPTY).
        return fieldName + " " + operator + " " + rawValue;
    }
}
