/*
 * Maps an automation flag in a row to the label "Automated" or "Manual".
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

public class ExecutionTypeFieldFormatter implements FieldFormatter {

    private Expression expression;

    public ExecutionTypeFieldFormatter(Expression expression){
        this.expression = expression;
    }

    @Override
    public String format(Tuple tuple) {
        Object value = tuple.get(expression);
        if(value != null){
            // Only text equal to "true", ignoring case, counts as automated; null, "false" or any
            // other text yields "Manual".
            boolean automated = new Boolean(value.toString());
            return automated? "Automated" : "Manual";
        }
        return "Manual";
    }
}
