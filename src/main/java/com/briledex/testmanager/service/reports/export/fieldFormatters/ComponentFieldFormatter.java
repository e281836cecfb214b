/*
 * Turns a component id held in a query result row into the component's display name, by matching
 * it against a list of components supplied up front.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

import java.util.List;

public class ComponentFieldFormatter implements FieldFormatter {

    private Expression expression;
    private List<ProjectComponent> components;

    public ComponentFieldFormatter(Expression expression, List<ProjectComponent> components){
        this.expression = expression;
        this.components = components;
    }

    @Override
    public String format(Tuple tuple) {
        Object value = tuple.get(expression);
        if(value != null){
            // A match needs the row value to equal the id's text, e.g. the String "10200" for id
            // 10200. With no match, findFirst().get() throws NoSuchElementException.
            ProjectComponent projectComponent = components.stream().filter(component -> component.getId().toString().equals(value)).findFirst().get();
            return projectComponent.getName();
        }
        return null;
    }
}
