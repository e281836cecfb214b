/*
 * Counts the issues linked to a row's entity, using issue rows grouped beforehand by the value the
 * grouper expression reads.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

import java.util.List;
import java.util.Map;

public class IssueCountFieldFormatter implements FieldFormatter {

    private Map<Integer, List<Tuple>> groupedIssues;
    private Expression grouperExpression;

    public IssueCountFieldFormatter(Map<Integer, List<Tuple>> groupedIssues, Expression grouperExpression){
        this.groupedIssues = groupedIssues;
        this.grouperExpression = grouperExpression;
    }

    @Override
    public String format(Tuple tuple) {
        List<Tuple> issues = groupedIssues.get(tuple.get(grouperExpression));
        // An entity with no group yields null rather than "0", so it shows as an empty cell.
        if(issues != null){
            return new Integer(issues.size()).toString();
        }
        return null;
    }
}
