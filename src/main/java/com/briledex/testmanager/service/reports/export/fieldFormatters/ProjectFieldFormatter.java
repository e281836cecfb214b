/*
 * Renders the project id in a row as that project's key, taken from a preloaded project list.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.atlassian.jira.project.Project;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

import java.util.List;

public class ProjectFieldFormatter implements FieldFormatter {

    private Expression expression;
    private List<Project> projects;

    public ProjectFieldFormatter(Expression expression, List<Project> projects){
        this.expression = expression;
        this.projects = projects;
    }

    @Override
    public String format(Tuple tuple) {
        // There is no null check here. A null or unmatched id makes findFirst().get() throw
        // NoSuchElementException, and because ids are compared with equals, the row value must
        // have the same boxed type as Project.getId().
        Project testResultProject = projects.stream()
                .filter(project -> project.getId().equals(tuple.get(expression)))
                .findFirst().get();
        return testResultProject.getKey();
    }
}
