/*
 * Maps each test result of one test case, chosen by key, to the issues linked to it as {issueId,
 * issueKey} maps. On first use, two streaming queries fill a shared multimap keyed by test result
 * ID. One covers links attached directly to a test result. The other covers links attached to one
 * of its test script results, which are credited to the parent test result. Every later entity is
 * answered from that multimap.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.google.common.collect.HashMultimap;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class TestResultIssueLinksMappingRule implements FieldMappingRule {

    private final ActiveObjects ao;
    private final String testCaseKey;
    private final IssueManager issueManager;

    /**
     * Set before the queries run. If a query throws, later calls do not retry and only see what
     * was indexed so far.
     */
    private boolean initialized;
    /**
     * Because values sit in sets and equal maps compare equal, an issue linked to both a result
     * and one of its script results is listed once for that result.
     */
    private final HashMultimap<Integer, Map<String, Object>> issuesByTestResultId = HashMultimap.create();

    public TestResultIssueLinksMappingRule(ActiveObjects ao, IssueManager issueManager, String testCaseKey) {
        this.ao = ao;
        this.testCaseKey = testCaseKey;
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
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        init();
        // A result with no links gets an empty list. The copy keeps callers from changing the
        // index through the view that get returns.
        return new ArrayList<>(issuesByTestResultId.get(((TestResultEntity) entity).getID()));
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }

    private void init() {
        if (initialized) return;
        initialized = true;

        EntityStreamCallback<IssueLinkEntity, Integer> testResultCallback = new EntityStreamCallback<IssueLinkEntity, Integer>() {
            @Override
            public void onRowRead(IssueLinkEntity issueLinkEntity) {
                issuesByTestResultId.put(
                        issueLinkEntity.getTestResult().getID(),
                        getIssueKey(issueLinkEntity.getIssueId()));
            }
        };

        EntityStreamCallback<IssueLinkEntity, Integer> testScriptResultCallback = new EntityStreamCallback<IssueLinkEntity, Integer>() {
            @Override
            public void onRowRead(IssueLinkEntity issueLinkEntity) {
                issuesByTestResultId.put(
                        issueLinkEntity.getTestScriptResult().getTestResult().getID(),
                        getIssueKey(issueLinkEntity.getIssueId()));
            }
        };


        // The joins through test result to test case restrict the stream to links of this test
        // case. The selected columns cover what the callback reads.
        Query testResultIssueLinksQuery = Query.select("ID,ISSUE_ID,TEST_RESULT_ID")
                .from(IssueLinkEntity.class)
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestResultEntity.class, "testResult.ID = issueLink.TEST_RESULT_ID")
                .join(TestCaseEntity.class, "testCase.ID = testResult.TEST_CASE_ID")
                .where("testCase.KEY = ?", testCaseKey);

        ao.stream(IssueLinkEntity.class, testResultIssueLinksQuery, testResultCallback);

        // This path goes through the script result to its test result. A link on a script result
        // is filed under the owning test result's ID.
        Query testScriptResultIssueLinksQuery = Query.select("ID,ISSUE_ID,TEST_SCRIPT_RESULT_ID")
                .from(IssueLinkEntity.class)
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestScriptResultEntity.class, "testScriptResult")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestScriptResultEntity.class, "testScriptResult.ID = issueLink.TEST_SCRIPT_RESULT_ID")
                .join(TestResultEntity.class, "testResult.ID = testScriptResult.TEST_RESULT_ID")
                .join(TestCaseEntity.class, "testCase.ID = testResult.TEST_CASE_ID")
                .where("testCase.KEY = ?", testCaseKey);

        ao.stream(IssueLinkEntity.class, testScriptResultIssueLinksQuery, testScriptResultCallback);
    }

    /**
     * Example: "10042" gives {issueId "10042", issueKey of that issue}, with issueKey null if
     * IssueManager finds no such issue. A non-numeric ID makes Long.valueOf throw
     * NumberFormatException.
     */
    private Map<String, Object> getIssueKey(String issueId) {
        return new HashMap<String, Object>() {{
            put("issueId", issueId);
            MutableIssue issueObject = issueManager.getIssueObject(Long.valueOf(issueId));
            put("issueKey", issueObject == null ? null : issueObject.getKey());
        }};
    }
}
