/*
 * Replaces an entity's linked issue rows with the list of Jira issue keys they point to. The
 * private helper accepts only test cases, test results and test script results, and picks the
 * getter that matches the runtime type. The reflective getter the mapper passes in is not used,
 * because the links are read through the entity's relation. Mapping back from a DTO returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.lang.model.UnknownEntityException;

import net.java.ao.RawEntity;

public class SimpleIssueLinksMappingRule implements FieldMappingRule {

    private final IssueManager issueManager;

    public SimpleIssueLinksMappingRule(IssueManager issueManager) {
        this.issueManager = issueManager;
    }

    @Override
    public String getFieldName() {
        return "issueLinks";
    }

    @Override
    public String getMappedFieldName() {
        return "issueLinks";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // An entity with no links maps to null, not to an empty list, so consumers see the field
        // as absent rather than as [].
        IssueLinkEntity[] issueLinks = getIssueLinks(entity);
        if (issueLinks.length == 0) {
            return null;
        }
        ArrayList<String> issueKeys = new ArrayList<>();
        for (IssueLinkEntity issueLink : issueLinks) {
            // Each link stores a numeric issue id. Links whose issue can't be found are skipped,
            // so the result can be shorter than the link array, and it is an empty list when no
            // issue resolves.
            MutableIssue issueObject = issueManager.getIssueObject(Long.valueOf(issueLink.getIssueId()));
            if (issueObject != null) {
                issueKeys.add(issueObject.getKey());
            }
        }
        return issueKeys;
    }

    /**
     * Any other entity type ends in a RuntimeException, so this rule may only be applied to the
     * three types handled here.
     */
    private IssueLinkEntity[] getIssueLinks(RawEntity<?> entity) throws UnknownEntityException {
        IssueLinkEntity[] issueLinks;
        if (entity instanceof TestCaseEntity) {
            issueLinks = ((TestCaseEntity) entity).getIssueLinks();
        } else if (entity instanceof TestResultEntity) {
            issueLinks = ((TestResultEntity) entity).getIssueLinks();
        } else if (entity instanceof TestScriptResultEntity) {
            issueLinks = ((TestScriptResultEntity) entity).getIssueLinks();
        } else {
            throw new RuntimeException();
        }
        return issueLinks;
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }
}
