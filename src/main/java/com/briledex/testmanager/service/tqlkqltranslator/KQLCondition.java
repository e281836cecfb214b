/*
 * Splits one condition string into field, operator and value parsers and exposes them read-only.
 * The field is parsed first because the other two parse what remains after it.
 */
package com.briledex.testmanager.service.tqlkqltranslator;

import java.util.regex.Pattern;

public class KQLCondition {
    private final KQLField field;
    private final KQLOperator operator;
    private final KQLValue value;

    public KQLCondition(String kqlCondition) {
        this.field = new KQLField(kqlCondition);
        // The first literal occurrence of the field name is cut out (Pattern.quote keeps regex
        // characters in it literal), so "projectId = 10" leaves " = 10" for operator and value.
        this.operator = new KQLOperator(kqlCondition.replaceFirst(Pattern.quote(field.getName()), ""));
        this.value = new KQLValue(kqlCondition.replaceFirst(Pattern.quote(field.getName()), ""), operator);
    }

    public KQLField getField() {
        return field;
    }

    public KQLValue getValue() {
        return this.value;
    }

    public KQLOperator getOperator() {
        return operator;
    }
}
