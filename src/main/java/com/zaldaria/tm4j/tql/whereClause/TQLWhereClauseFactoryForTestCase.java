/*
 * Fills the field-name map that the inherited factory method uses for queries over test cases.
 * Test case fields map to direct clauses, while test run and test plan fields map to clauses named
 * as subqueries. Custom fields on runs and plans use the subquery builders of
 * TQLWhereCustomFieldFactory, and test case and test result custom fields use the inherited
 * builders. The map is built in the constructor, so standard fields resolve right away, but the
 * database accessor still has to be set before a custom field is resolved.
 */
package com.zaldaria.tm4j.tql.whereClause;

import com.zaldaria.tm4j.tql.helpers.TQLConstants.CustomFieldType;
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
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseName;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseOwner;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCasePriority;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseProjectKey;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseStatus;
import com.zaldaria.tm4j.tql.whereClause.testCase.WhereTestCaseWebLinkInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanConfluencePageInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanFolderInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanIssueKeysInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanKeyInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanLabelInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanNameInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanOwnerInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanProjectKeyInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanStatusInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanTestRunInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testPlan.WhereTestPlanWebLinkInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunConfluencePageInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunFolderInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunIssueKeysInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunIterationInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunKeyInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunNameInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunOwnerInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunPlannedEndDateInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunPlannedStartDateInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunProjectKeyInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunStatusInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunTestPlanInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunVersionInSubQuery;
import com.zaldaria.tm4j.tql.whereClause.testRun.WhereTestRunWebLinkInSubQuery;

import java.util.HashMap;
import java.util.List;

public class TQLWhereClauseFactoryForTestCase extends TQLAbstractWhereClauseFactory {

    /**
     * Installing the mapping here means an instance never has a null map. Keys must equal
     * TQLField.getFullName exactly, since HashMap lookup is case-sensitive.
     */
    public TQLWhereClauseFactoryForTestCase() {
        super();
        configWhereClauseFieldMapping();
    }

    private void configWhereClauseFieldMapping() {
        // Double-brace initialisation creates an anonymous HashMap subclass. Each entry gets its
        // own clause instance, and a repeated key would silently replace the earlier entry.
        setWhereClauseFieldMapping(new HashMap<String, TQLWhereClause>() {
            {
                // test case
                put("testCase.projectKey", new WhereTestCaseProjectKey());
                // projectId uses the same clause class as projectKey, so both field names go
                // through one filter implementation.
                put("testCase.projectId", new WhereTestCaseProjectKey());
                put("testCase.key", new WhereTestCaseKey());
                put("testCase.name", new WhereTestCaseName());
                put("testCase.keyName", new WhereTestCaseKeyName());
                put("testCase.ownerKey", new WhereTestCaseOwner());
                put("testCase.estimatedTime", new WhereTestCaseEstimatedTime());
                put("testCase.createdOn", new WhereTestCaseCreatedOn());

                // custom where
                put("testCase.priorityName", new WhereTestCasePriority());
                put("testCase.componentName", new WhereTestCaseComponent());
                put("testCase.folderName", new WhereTestCaseFolder());
                // folderTreeId and folderName share WhereTestCaseFolder, so that class handles
                // both names.
                put("testCase.folderTreeId", new WhereTestCaseFolder());
                put("testCase.statusName", new WhereTestCaseStatus());
                put("testCase.labelName", new WhereTestCaseLabel());
                // This pass-through lambda returns the query unchanged, so the field resolves to a
                // non-null clause but adds no filter of its own.
                put("testCase.onlyLastTestResult", (condition, query) -> query);


                // external where
                // issues
                put("testCase.issueKey", new WhereTestCaseIssueKeysInSubQuery());
                // Epic keys get their own subquery class instead of reusing the issue key clause.
                put("testCase.epicKey", new WhereTestCaseEpicKeysInSubQuery());
                // webLink
                put("testCase.webLinkURL", new WhereTestCaseWebLinkInSubQuery());
                // confluencePage
                put("testCase.confluencePageTitle", new WhereTestCaseConfluencePageInSubQuery());


                // test run
                put("testRun.projectKey", new WhereTestRunProjectKeyInSubQuery());
                // Same pairing as for test cases: run projectId and projectKey share one subquery
                // clause.
                put("testRun.projectId", new WhereTestRunProjectKeyInSubQuery());
                put("testRun.key", new WhereTestRunKeyInSubQuery());
                put("testRun.name", new WhereTestRunNameInSubQuery());

                // custom where
                put("testRun.versionName", new WhereTestRunVersionInSubQuery());
                put("testRun.iterationName", new WhereTestRunIterationInSubQuery());
                put("testRun.ownerKey", new WhereTestRunOwnerInSubQuery());
                put("testRun.plannedStartDate", new WhereTestRunPlannedStartDateInSubQuery());
                put("testRun.plannedEndDate", new WhereTestRunPlannedEndDateInSubQuery());
                put("testRun.folderName", new WhereTestRunFolderInSubQuery());
                put("testRun.statusName", new WhereTestRunStatusInSubQuery());
                // Same no-op pass-through as for test cases, so this field adds no filter here.
                put("testRun.onlyLastTestResult", (condition, query) -> query);


                // external where
                // issues
                put("testRun.issueKey", new WhereTestRunIssueKeysInSubQuery());
                // webLink
                put("testRun.webLinkURL", new WhereTestRunWebLinkInSubQuery());
                // confluencePage
                put("testRun.confluencePageTitle", new WhereTestRunConfluencePageInSubQuery());
                // testPlan
                put("testRun.testPlanKey", new WhereTestRunTestPlanInSubQuery());


                // test plan
                put("testPlan.projectKey", new WhereTestPlanProjectKeyInSubQuery());
                // Plan projectId reuses the projectKey subquery clause, as on the other two
                // entities.
                put("testPlan.projectId", new WhereTestPlanProjectKeyInSubQuery());
                put("testPlan.key", new WhereTestPlanKeyInSubQuery());
                put("testPlan.name", new WhereTestPlanNameInSubQuery());

                // custom where
                put("testPlan.folderName", new WhereTestPlanFolderInSubQuery());
                put("testPlan.statusName", new WhereTestPlanStatusInSubQuery());
                put("testPlan.ownerKey", new WhereTestPlanOwnerInSubQuery());
                put("testPlan.labelName", new WhereTestPlanLabelInSubQuery());
                // Same no-op pass-through as for test cases and runs.
                put("testPlan.onlyLastTestResult", (condition, query) -> query);


                // external where
                // issues
                put("testPlan.issueKey", new WhereTestPlanIssueKeysInSubQuery());
                // webLink
                put("testPlan.webLinkURL", new WhereTestPlanWebLinkInSubQuery());
                // confluencePage
                put("testPlan.confluencePageTitle", new WhereTestPlanConfluencePageInSubQuery());
                // testRun
                put("testPlan.testRunKey", new WhereTestPlanTestRunInSubQuery());
            }
        });
    }

    @Override
    protected TQLWhereClause whereClauseForTestRunCustomField(CustomFieldType customFieldType, List<Long> customFieldIds) {
        // Test run custom fields use the subquery variant, matching the subquery classes mapped
        // above for standard run fields.
        return TQLWhereCustomFieldFactory.whereTestRunInSubQueryCustomField(customFieldType, databaseAccessor, customFieldIds);
    }

    @Override
    protected TQLWhereClause whereClauseForTestPlanCustomField(CustomFieldType customFieldType, List<Long> customFieldIds) {
        // Test plan custom fields likewise use the subquery variant, matching the plan entries in
        // the map.
        return TQLWhereCustomFieldFactory.whereTestPlanInSubQueryCustomField(customFieldType, databaseAccessor, customFieldIds);
    }
}
