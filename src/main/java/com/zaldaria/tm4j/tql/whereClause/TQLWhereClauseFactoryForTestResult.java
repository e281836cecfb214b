/*
 * Maps every field name a test result query may use, across the result itself, its test case, its
 * test run and the run's test plan, to the clause object that renders it. Test run and test plan
 * custom fields are routed to the shared custom field factory. The constructor fills the map once.
 * The two JoinTo subclasses run this constructor first and then overwrite a few entries, so a key
 * renamed here must be renamed in them too. Otherwise their puts add a new key, and the sub-query
 * clause stored here stays in use.
 */
package com.zaldaria.tm4j.tql.whereClause;

import com.zaldaria.tm4j.tql.helpers.TQLConstants.CustomFieldType;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.common.WhereDate;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseComponent;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseConfluencePageInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseCreatedOn;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseEpicKeysInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseEstimatedTime;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseFolder;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseIssueKeysInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseKey;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseKeyName;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseLabel;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseLastTestResult;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseName;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseOwner;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCasePriority;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseProjectKey;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseStatus;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseWebLinkInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanConfluencePage;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanFolder;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanIssueKeys;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanKey;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanLabel;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanName;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanOwner;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanProjectKey;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanStatus;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanTestRun;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanWebLink;
import com.zaldaria.tm4j.tql.whereClause.testResult.WhereTestResultAssignedTo;
import com.zaldaria.tm4j.tql.whereClause.testResult.WhereTestResultEnvironment;
import com.zaldaria.tm4j.tql.whereClause.testResult.WhereTestResultExecutedBy;
import com.zaldaria.tm4j.tql.whereClause.testResult.WhereTestResultExecutionType;
import com.zaldaria.tm4j.tql.whereClause.testResult.WhereTestResultHasIssuesInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testResult.WhereTestResultId;
import com.zaldaria.tm4j.tql.whereClause.testResult.WhereTestResultIssueKeysInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testResult.WhereTestResultIteration;
import com.zaldaria.tm4j.tql.whereClause.testResult.WhereTestResultStatus;
import com.zaldaria.tm4j.tql.whereClause.testResult.WhereTestResultVersion;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunConfluencePage;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunFolder;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunIssueKeys;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunIteration;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunKey;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunKeyName;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunLastTestResult;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunName;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunOwner;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunPlannedEndDate;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunPlannedStartDate;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunProjectKey;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunStatus;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunTestPlan;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunVersion;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunWebLink;

import java.util.HashMap;
import java.util.List;

/**
 * For queries rooted at TEST_RESULT, joined as TQLJoinBuilderForTestResult does: the test case and
 * test run fields filter the joined rows, test plan fields go through the run's trace links, and
 * links to issues, web pages and Confluence pages are matched in sub-queries.
 */
public class TQLWhereClauseFactoryForTestResult extends TQLAbstractWhereClauseFactory {

    /**
     * The map is complete when this constructor returns, which the subclass constructors rely on
     * when they overwrite entries after super().
     */
    public TQLWhereClauseFactoryForTestResult() {
        super();
        configWhereClauseFieldMapping();
    }

    private void configWhereClauseFieldMapping() {
        // A new map is created for each instance, so the subclasses' replacements change only
        // their own factory and never a plain TQLWhereClauseFactoryForTestResult.
        setWhereClauseFieldMapping(new HashMap<String, TQLWhereClause>() {
            {
                // test result
                // A test result belongs to the project of its test case.
                put("testResult.projectKey", new WhereTestCaseProjectKey());
                // projectId is served by the same clause class as projectKey rather than by a
                // separate id clause.
                put("testResult.projectId", new WhereTestCaseProjectKey());
                put("testResult.id", new WhereTestResultId());
                // The status, environment, iteration, version and people fields each have their
                // own test result clause class. None of them is shared with the test run fields of
                // the same name further down.
                put("testResult.statusName", new WhereTestResultStatus());
                put("testResult.environmentName", new WhereTestResultEnvironment());
                put("testResult.iterationName", new WhereTestResultIteration());
                put("testResult.versionName", new WhereTestResultVersion());
                put("testResult.executedByKey", new WhereTestResultExecutedBy());
                put("testResult.assignedToKey", new WhereTestResultAssignedTo());
                put("testResult.executionType", new WhereTestResultExecutionType());
                // WhereDate is generic and is given the column to compare, here the result's
                // execution date. The other date fields in this map use dedicated classes instead.
                put("testResult.executionDate", new WhereDate(TQLTables.TEST_RESULT.executionDate()));
                // Both issue fields use sub-query clauses in this factory.
                // TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported replaces exactly
                // these two keys with joined forms.
                put("testResult.hasIssues", new WhereTestResultHasIssuesInSubQuery());
                put("testResult.issueKey", new WhereTestResultIssueKeysInSubQuery());

                // test case
                put("testCase.projectKey", new WhereTestCaseProjectKey());
                put("testCase.projectId", new WhereTestCaseProjectKey());
                put("testCase.key", new WhereTestCaseKey());
                put("testCase.name", new WhereTestCaseName());
                put("testCase.keyName", new WhereTestCaseKeyName());
                put("testCase.ownerKey", new WhereTestCaseOwner());
                put("testCase.estimatedTime", new WhereTestCaseEstimatedTime());
                put("testCase.createdOn", new WhereTestCaseCreatedOn());
                put("testCase.priorityName", new WhereTestCasePriority());
                put("testCase.componentName", new WhereTestCaseComponent());
                put("testCase.folderName", new WhereTestCaseFolder());
                // folderTreeId is mapped to the same folder clause class as folderName.
                put("testCase.folderTreeId", new WhereTestCaseFolder());
                put("testCase.statusName", new WhereTestCaseStatus());
                put("testCase.labelName", new WhereTestCaseLabel());
                // Keeps only the latest result of each test case.
                put("testCase.onlyLastTestResult", new WhereTestCaseLastTestResult());
                // These four link fields use sub-queries in this factory.
                // TQLWhereClauseFactoryForTestResultWithJoinToCoverage overwrites exactly these
                // keys with clauses that read the joined TRACE_LINK rows.
                put("testCase.issueKey", new WhereTestCaseIssueKeysInSubQuery());
                put("testCase.epicKey", new WhereTestCaseEpicKeysInSubQuery());
                put("testCase.webLinkURL", new WhereTestCaseWebLinkInSubQuery());
                put("testCase.confluencePageTitle", new WhereTestCaseConfluencePageInSubQuery());

                // test run
                put("testRun.projectKey", new WhereTestRunProjectKey());
                put("testRun.projectId", new WhereTestRunProjectKey());
                put("testRun.key", new WhereTestRunKey());
                put("testRun.name", new WhereTestRunName());
                put("testRun.keyName", new WhereTestRunKeyName());
                put("testRun.ownerKey", new WhereTestRunOwner());
                put("testRun.plannedStartDate", new WhereTestRunPlannedStartDate());
                put("testRun.plannedEndDate", new WhereTestRunPlannedEndDate());
                put("testRun.versionName", new WhereTestRunVersion());
                put("testRun.iterationName", new WhereTestRunIteration());
                put("testRun.folderName", new WhereTestRunFolder());
                put("testRun.statusName", new WhereTestRunStatus());
                // Keeps only results flagged as the last one of their test run item.
                put("testRun.onlyLastTestResult", new WhereTestRunLastTestResult());
                // Unlike the test case's link fields, these test run link fields keep the same
                // clause classes in every test result factory, because neither JoinTo subclass
                // replaces a testRun key.
                put("testRun.issueKey", new WhereTestRunIssueKeys());
                put("testRun.webLinkURL", new WhereTestRunWebLink());
                put("testRun.confluencePageTitle", new WhereTestRunConfluencePage());
                put("testRun.testPlanKey", new WhereTestRunTestPlan());

                // test plan
                put("testPlan.projectKey", new WhereTestPlanProjectKey());
                put("testPlan.projectId", new WhereTestPlanProjectKey());
                put("testPlan.key", new WhereTestPlanKey());
                put("testPlan.name", new WhereTestPlanName());
                put("testPlan.folderName", new WhereTestPlanFolder());
                put("testPlan.statusName", new WhereTestPlanStatus());
                put("testPlan.ownerKey", new WhereTestPlanOwner());
                put("testPlan.labelName", new WhereTestPlanLabel());
                // Test plan link fields are likewise never replaced by the subclasses.
                put("testPlan.issueKey", new WhereTestPlanIssueKeys());
                put("testPlan.webLinkURL", new WhereTestPlanWebLink());
                put("testPlan.confluencePageTitle", new WhereTestPlanConfluencePage());
                put("testPlan.testRunKey", new WhereTestPlanTestRun());
            }
        });
    }

    /**
     * Uses the same routing as the test plan and test run factories. Test run custom fields get
     * the clauses that whereTestRunCustomField builds, and each hook passes the superclass's
     * databaseAccessor through unchanged.
     */
    @Override
    protected TQLWhereClause whereClauseForTestRunCustomField(CustomFieldType customFieldType, List<Long> customFieldIds) {
        return TQLWhereCustomFieldFactory.whereTestRunCustomField(customFieldType, databaseAccessor, customFieldIds);
    }

    /**
     * whereTestPlanCustomField builds clauses meant for TEST_PLAN joined or for TEST_RESULT in the
     * outer query, which matches the root used by this factory.
     */
    @Override
    protected TQLWhereClause whereClauseForTestPlanCustomField(CustomFieldType customFieldType, List<Long> customFieldIds) {
        return TQLWhereCustomFieldFactory.whereTestPlanCustomField(customFieldType, databaseAccessor, customFieldIds);
    }
}
