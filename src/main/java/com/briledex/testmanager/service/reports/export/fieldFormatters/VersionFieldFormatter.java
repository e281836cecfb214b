/*
 * Renders a version id from a row as that version's name, matched against a supplied collection of
 * versions.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.atlassian.jira.project.version.Version;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

import java.util.Collection;

public class VersionFieldFormatter implements FieldFormatter {

    private Expression expression;
    private Collection<Version> versions;

    public VersionFieldFormatter(Expression expression, Collection<Version> versions){
        this.expression = expression;
        this.versions = versions;
    }

    @Override
    public String format(Tuple tuple) {
        Object value = tuple.get(expression);
        if(value != null){
            // Ids are compared as text, so a Long id matches an Integer or String value with the
            // same digits. When no version matches, get() throws NoSuchElementException.
            Version testRunVersion = versions.stream().filter(version -> version.getId().toString().equals(value.toString())).findFirst().get();
            return testRunVersion.getName();
        }
        return null;
    }
}
