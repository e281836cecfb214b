/*
 * Supplies the script results of a test result under the output name scriptResults. It reads the
 * TestScriptResultEntity array straight from the TestResultEntity and maps it with a mapper built
 * on each call, which renames testResultStatus to status, resolves issue links and drops internal
 * fields. The field is read-only, so the reverse mapping returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.jira.issue.IssueManager;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.java.ao.RawEntity;

public class TestScriptResultsMappingRule implements FieldMappingRule {

    private final IssueManager issueManager;

    public TestScriptResultsMappingRule(IssueManager issueManager) {
        this.issueManager = issueManager;
    }

    @Override
    public String getFieldName() {
        return "testScriptResults";
    }

    @Override
    public String getMappedFieldName() {
        // The source field is testScriptResults, but it appears in the output as scriptResults.
        return "scriptResults";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, final Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Reads the results directly from the entity, so the reflected getter is ignored. The
        // entity must be a TestResultEntity.
        TestScriptResultEntity[] testScriptResults = ((TestResultEntity) entity).getTestScriptResults();

        // A result with no script results yields null rather than an empty list.
        if(testScriptResults.length == 0) return null;

        return createEntityMapper().mapAll(testScriptResults);
    }

    @Override
    public Object getEntityFromFieldValue(final DTOMapper dtoMapper, final RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        //This field is read-only
        return null;
    }

    /**
     * A fresh mapper is created on every call. The rejected fields include the back reference
     * testResult and internal ids, which keeps them out of the output.
     */
    private EntityMapper createEntityMapper() {
        FieldMappingRule[] fieldMappingRules = new FieldMappingRule[]{
                new OptionValueNameFieldMappingRule("testResultStatus", "status"),
                new SimpleIssueLinksMappingRule(issueManager)
        };
        return new EntityMapper(fieldMappingRules)
                .reject(new FieldMatcher("id,sourceScriptType,testResult,sourceScriptId,traceLinks,attachments"));
    }
}
