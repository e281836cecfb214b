/*
 * toTQL rejects empty input, has the KQLParser split the query into conditions, and rewrites each
 * condition in order as field, operator and value text. The field name comes from the two abstract
 * hooks. The operator is worked out from the written operator and the kind of value, and the value
 * text is then chosen by that translated operator, so the operator must be settled first.
 */
package com.briledex.testmanager.service.tqlkqltranslator;

import com.zaldaria.tm4j.tql.exceptions.NotEmptyException;
import com.zaldaria.tm4j.tql.exceptions.UnrecognizedFieldException;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.ofbiz.core.util.UtilValidate;

/**
 * Turns a KQL string into TQL; subclasses supply the field-name mapping.
 */
public abstract class KQLTranslator {

    /**
     * Used only for date values in translateValues, to write a parsed date back out in the same
     * yyyy-MM-dd pattern.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private KQLParser kqlParser;

    public KQLTranslator(KQLParser kqlParser) {
        this.kqlParser = kqlParser;
    }

    public String toTQL(String kql) {
        // A null or empty query throws NotEmptyException before the parser is called.
        if (UtilValidate.isEmpty(kql)) {
            throw new NotEmptyException();
        }
        // The translated conditions are joined with " AND ".
        List<KQLCondition> kqlConditions = kqlParser.parse(kql);
        return generateTQL(kqlConditions);
    }

    private String generateTQL(List<KQLCondition> kqlConditions) {
        return kqlConditions.stream().map
                (kqlCondition -> translateKQLConditionToTQLCondition(kqlCondition)).collect(Collectors.joining(" AND "));
    }

    private String translateKQLConditionToTQLCondition(KQLCondition kqlCondition) {
        String tqlFieldName = translateFieldName(kqlCondition);
        String operator = translateKQLOperator(kqlCondition);
        // The translated operator is passed in, not the written one. So "flag NOT IN (true)" gets
        // IS NOT, which contains no IN, and takes the single-value path to give "flag IS NOT
        // true".
        String tqlValues = translateValues(operator, kqlCondition);

        return KQLHelper.formatFieldOperatorValue(tqlFieldName, operator, tqlValues);
    }

    /**
     * ~ becomes LIKE, and a boolean value forces IS, or IS NOT when the written operator negates.
     */
    private String translateKQLOperator(KQLCondition kqlCondition) {
        if (kqlCondition.getOperator().isLike())
            return TQLOperator.Operator.LIKE.name();
        // The pattern has to match the whole operator text, so NOT IN or IS NOT with any spacing,
        // or !=, becomes IS NOT, while = or IN becomes IS.
        if (kqlCondition.getValue().isBoolean())
            return kqlCondition.getOperator().toString().matches("!=|NOT\\s+IN|IS\\s+NOT") ? "IS NOT" : TQLOperator.Operator.IS.name();
        return kqlCondition.getOperator().toString();
    }

    /**
     * The value type is judged from the first value only. contains("IN") also covers NOT IN.
     * Numeric is checked before date.
     */
    private String translateValues(String operator, KQLCondition condition) {
        KQLValue kqlValue = condition.getValue();
        // For example, "IN (1, 2)" gives "(1,2)" and "IN ("a", NULL)" gives "('a',NULL)", because
        // the first value decides between bare and quoted.
        if (operator.contains("IN")) {
            if (kqlValue.isNumeric() || kqlValue.isBoolean()) {
                return KQLHelper.listUnquotedValues(kqlValue.getAsStringList());
            }
            return KQLHelper.listSingleQuoteValues(kqlValue.getAsStringList());
        }
        if (kqlValue.isNumeric() || kqlValue.isBoolean())
            return kqlValue.getAsString();
        if (kqlValue.isDate())
            return KQLHelper.singleQuotedValue(dateFormat.format(kqlValue.getAsDate()));
        return KQLHelper.singleQuotedValue(kqlValue.getAsString());
    }

    private String translateFieldName(KQLCondition condition) {
        KQLField kqlField = condition.getField();

        String fieldName = kqlField.isCustomField() ? fieldNameForCustomField(kqlField) : fieldNameForRegularField(kqlField);

        // Subclasses return null for names they do not recognise.
        if (fieldName == null) {
            throw new UnrecognizedFieldException(condition.getField().getName());
        }
        return fieldName;
    }

    protected abstract String fieldNameForCustomField(KQLField field);

    protected abstract String fieldNameForRegularField(KQLField field);
}
