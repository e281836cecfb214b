/*
 * Formats a stored estimated-time number from a row as display text, using the change-history
 * estimated-time formatter.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.briledex.testmanager.model.mapper.changehistory.formatter.EstimatedTimeHistoryFormatter;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

public class TimeFieldFormatter implements FieldFormatter {

    private Expression expression;

    public TimeFieldFormatter(Expression expression){
        this.expression = expression;
    }

    @Override
    public String format(Tuple tuple) {
        Object value = tuple.get(expression);
        if(value != null){
            // The value is read as an integer through its text, so a fractional or non-numeric
            // value throws NumberFormatException.
            return new EstimatedTimeHistoryFormatter().format(Integer.valueOf(value.toString()));
        }
        return null;
    }
}
