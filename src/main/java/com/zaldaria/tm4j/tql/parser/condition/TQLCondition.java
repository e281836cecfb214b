/*
 * One filter condition: a field, an operator and a value, plus a list of project ids attached
 * after construction. The isTrue/isFalse family reads the operator and, when the value is a
 * BoolValue, its first element, so callers can recognise IS TRUE and IS NOT FALSE style tests.
 */
package com.zaldaria.tm4j.tql.parser.condition;

import java.util.ArrayList;
import java.util.List;

public class TQLCondition {
    private final TQLField field;
    private final TQLOperator operator;
    private TQLValue value;
    /**
     * Starts empty and mutable; the setter replaces the reference and the getter hands back the
     * live list.
     */
    private List<Long> projectIds = new ArrayList<>();

    /**
     * @deprecated Use all-args constructor instead
     */
    @Deprecated
    protected TQLCondition(final TQLCondition tqlCondition) {
        // Only field, operator and value are carried over; project ids start empty.
        this(tqlCondition.field, tqlCondition.operator, tqlCondition.value);
    }

    public TQLCondition(final TQLField field, final TQLOperator operator, final TQLValue value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public TQLField getField() {
        return field;
    }

    public TQLOperator getOperator() {
        return operator;
    }

    public TQLValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TQLCondition{" + "field= " + field + ", operator= " + operator + ", value= " + value + '}';
    }

    public List<Long> getProjectIds() {
        return projectIds;
    }

    public void setProjectIds(final List<Long> projectIds) {
        this.projectIds = projectIds;
    }

    @Deprecated
    public void setValue(final TQLValue value) {
        this.value = value;
    }

    private boolean getValueAsBoolean() {
        if (value instanceof BoolValue) {
            return (Boolean) value.getOne();
        }
        // Any value that is not a BoolValue counts as false, so an IS condition holding, for
        // example, a NullValue makes isFalse return true.
        return false;
    }

    public boolean isTrue() {
        return operator.isIs() && getValueAsBoolean();
    }

    public boolean isFalse() {
        return operator.isIs() && !getValueAsBoolean();
    }

    public boolean isNotTrue() {
        return operator.isIsNot() && getValueAsBoolean();
    }

    public boolean isNotFalse() {
        return operator.isIsNot() && !getValueAsBoolean();
    }
}
