/*
 * Normalizes a date value from a row to yyyy-MM-dd text.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFieldFormatter implements FieldFormatter {

    private Expression expression;
    private SimpleDateFormat dateFormat;

    public DateFieldFormatter(Expression expression){
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.expression = expression;
    }

    @Override
    public String format(Tuple tuple) {
        Object value = tuple.get(expression);
        if(value != null){
            try {
                // The value's text is parsed with the same pattern, and parse stops after the
                // pattern, so any time part that follows the date is dropped. Text that does not
                // start with that pattern throws, wrapped in a RuntimeException.
                Date date = dateFormat.parse(value.toString());
                return dateFormat.format(date);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
