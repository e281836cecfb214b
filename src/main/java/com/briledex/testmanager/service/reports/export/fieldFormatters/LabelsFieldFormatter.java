/*
 * Joins the names of the labels attached to a row's test case into comma-separated text, using
 * label rows grouped beforehand by the integer read through expression.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LabelsFieldFormatter implements FieldFormatter {

    private Expression expression;
    private Map<Integer, List<Tuple>> labelsByTestCase;

    public LabelsFieldFormatter(Expression expression, Map<Integer, List<Tuple>> labelsByTestCase){
        this.expression = expression;
        this.labelsByTestCase = labelsByTestCase;
    }

    @Override
    public String format(Tuple tuple) {
        List<Tuple> labels = labelsByTestCase.get(tuple.get(expression));
        // No group gives null. Labels keep the order of the grouped list, e.g. rows "ui" and
        // "smoke" give "ui,smoke".
        if(labels != null){
            return labels.stream().map(l -> l.get(TQLTables.LABEL.name())).collect(Collectors.joining(","));
        }
        return null;
    }
}
