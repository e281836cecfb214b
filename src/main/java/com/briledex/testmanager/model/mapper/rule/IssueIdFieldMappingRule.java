/*
 * Turns an issue ID, stored as a string on the entity, into its Jira issue key by looking the
 * issue up through IssueManager, and exposes it as "issueKey". Each instance is bound to the
 * source field name given at construction. The mapping back from a DTO always returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

/**
 * A 'type conversion' rule for an 'issue ID' field.
 * Converts a DTO object's issue ID to its issue key.
 *
 */
public class IssueIdFieldMappingRule implements FieldMappingRule {

    private final IssueManager issueManager;

    private final String fieldName;

    public IssueIdFieldMappingRule(IssueManager issueManager, String fieldName) {
        this.issueManager = issueManager;
        this.fieldName = fieldName;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getMappedFieldName() {
        return "issueKey";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The getter must return a String, or the cast throws ClassCastException.
        String issueId = (String) fieldGetterMethod.invoke(entity);
        if (issueId == null) {
            return null;
        }
        // Long.valueOf throws NumberFormatException on non-numeric text. An ID with no matching
        // issue yields null instead of a key.
        MutableIssue issue = issueManager.getIssueObject(Long.valueOf(issueId));
        return issue == null ? null : issue.getKey();
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // No reverse conversion: the key is not written back.
        return null;
    }

}
