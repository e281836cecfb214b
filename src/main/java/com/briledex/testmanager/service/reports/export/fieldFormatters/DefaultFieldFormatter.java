/*
 * Renders a row's value for one expression with toString, keeping null as null, for columns that
 * need no conversion.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

public class DefaultFieldFormatter implements FieldFormatter {

    private Expression expression;

    public DefaultFieldFormatter(Expression expression){
        this.expression = expression;
    }

    @Override
    public String format(Tuple tuple) {
        Object value = tuple.get(expression);
        return value != null? value.toString() : null;
    }
}
