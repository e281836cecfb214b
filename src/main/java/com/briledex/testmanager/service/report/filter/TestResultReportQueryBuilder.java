/*
 * Builds ActiveObjects queries for a test result report, each selecting the caller's fields from
 * one entity type that is reached from test results. Every query joins TestResultEntity under the
 * alias testResult, either directly or through test cases, trace links or script results. Each
 * query is then handed to the shared FilterParameter, and the result of addWhereClause is what the
 * method returns. The filter is fixed for each builder instance, so every query built by one
 * builder carries the same filter. The lookup queries for priorities, covered issues, folders,
 * environments and labels use distinct because the joins repeat each value once per matching
 * result.
 */
package com.briledex.testmanager.service.report.filter;

import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.service.report.FilterParameter;
import com.briledex.testmanager.service.report.SteroidedQuery;

import net.java.ao.Query;

public class TestResultReportQueryBuilder {

    /**
     * Set once in the constructor and applied to every query built here.
     */
    private final FilterParameter filterParameter;

    public TestResultReportQueryBuilder(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /**
     * No from() or aliases are set, so the table is the entity type the caller runs the query
     * against, and the filter clause is its only restriction.
     */
    public Query getTestResults(String fields) {
        return filterParameter.addWhereClause(Query.select(fields));
    }

    /**
     * Starts from the label link rows and inner-joins test cases and then their results, so each
     * link appears once per result of its test case; a case with two results yields each of its
     * links twice.
     */
    public Query getTestCaseToLabelRelationship(String fields) {
        Query query = Query.select(fields)
                .from(TestCaseToLabelRelationship.class)
                .alias(TestCaseEntity.class, "testCase")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestCaseToLabelRelationship.class, "relationship")
                .join(TestCaseEntity.class, "testCase.ID = relationship.TEST_CASE_ID")
                .join(TestResultEntity.class, "testCase.ID = testResult.TEST_CASE_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * Same join path as getTestCaseToLabelRelationship but selects the labels themselves, so a
     * label repeats for every link and result behind it; unlike getLabels, no distinct is applied.
     */
    public Query getTestCaseLabels(String fields) {
        Query query = Query.select(fields)
                .from(LabelEntity.class)
                .alias(TestCaseEntity.class, "testCase")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestCaseToLabelRelationship.class, "relationship")
                .alias(LabelEntity.class, "label")
                .join(TestCaseToLabelRelationship.class, "relationship.LABEL_ID = label.ID")
                .join(TestCaseEntity.class, "testCase.ID = relationship.TEST_CASE_ID")
                .join(TestResultEntity.class, "testCase.ID = testResult.TEST_CASE_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * One row per test case and result pair; the inner join drops test cases that have no results.
     */
    public Query getTestCases(String fields) {
        Query query = Query.select(fields)
                .from(TestCaseEntity.class)
                .alias(TestCaseEntity.class, "testCase")
                .alias(TestResultEntity.class, "testResult")
                .join(TestResultEntity.class, "testCase.ID = testResult.TEST_CASE_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * Same as getTestCases, with the LATEST_VERSION condition bound as a parameter before the
     * query reaches the filter.
     */
    public Query getTestCasesLatestVersions(String fields) {
        Query query = Query.select(fields)
                .from(TestCaseEntity.class)
                .alias(TestCaseEntity.class, "testCase")
                .alias(TestResultEntity.class, "testResult")
                .join(TestResultEntity.class, "testCase.ID = testResult.TEST_CASE_ID")
                .where("testCase.LATEST_VERSION = ?", true);
        return filterParameter.addWhereClause(query);
    }

    /**
     * Each test run repeats once for every result that references it through TEST_RUN_ID.
     */
    public Query getTestRuns(String fields) {
        Query query = Query.select(fields)
                .from(TestRunEntity.class)
                .alias(TestRunEntity.class, "testRun")
                .alias(TestResultEntity.class, "testResult")
                .join(TestResultEntity.class, "testRun.ID = testResult.TEST_RUN_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * Test run items are matched through the result's TEST_RUN_ITEM_ID, so items without a result
     * are excluded.
     */
    public Query getTestRunItems(String fields) {
        Query query = Query.select(fields)
                .from(TestRunItemEntity.class)
                .alias(TestRunItemEntity.class, "testRunItem")
                .alias(TestResultEntity.class, "testResult")
                .join(TestResultEntity.class, "testRunItem.ID = testResult.TEST_RUN_ITEM_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * Plans are reached in two hops: first the trace links that name both a plan and a run, then
     * the run's results. A plan linked to two runs with three results each appears six times.
     */
    public Query getTestPlans(String fields) {
        Query query = Query.select(fields)
                .from(TestPlanEntity.class)
                .alias(TestPlanEntity.class, "testPlan")
                .alias(TestRunEntity.class, "testRun")
                .alias(TraceLinkEntity.class, "traceLink")
                .alias(TestResultEntity.class, "testResult")
                .join(TraceLinkEntity.class, "traceLink.TEST_PLAN_ID = testPlan.ID")
                .join(TestRunEntity.class, "traceLink.TEST_RUN_ID = testRun.ID")
                .join(TestResultEntity.class, "testRun.ID = testResult.TEST_RUN_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * No from() is given, so for the optionValue alias to name the base table the query must run
     * against OptionValueEntity. Distinct collapses repeats: one priority on three test cases with
     * two results each would otherwise give six rows.
     */
    public Query getPriorities(String fields) {
        Query query = Query.select(fields)
                .distinct()
                .alias(OptionValueEntity.class, "optionValue")
                .alias(TestCaseEntity.class, "testCase")
                .alias(TestResultEntity.class, "testResult")
                .join(TestCaseEntity.class, "testCase.PRIORITY_ID = optionValue.ID")
                .join(TestResultEntity.class, "testCase.ID = testResult.TEST_CASE_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * Issue links are joined by TEST_CASE_ID, so only issues linked to a test case are listed,
     * each once.
     */
    public Query getCoveredIssues(String fields) {
        Query query = Query.select(fields)
                .distinct()
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestCaseEntity.class, "testCase")
                .alias(TestResultEntity.class, "testResult")
                .join(TestCaseEntity.class, "testCase.ID = issueLink.TEST_CASE_ID")
                .join(TestResultEntity.class, "testCase.ID = testResult.TEST_CASE_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * Folders are found through testCase.FOLDER_ID, so folders whose cases have no results do not
     * appear.
     */
    public Query getFolders(String fields) {
        Query query = Query.select(fields)
                .distinct()
                .alias(FolderEntity.class, "folder")
                .alias(TestCaseEntity.class, "testCase")
                .alias(TestResultEntity.class, "testResult")
                .join(TestCaseEntity.class, "testCase.FOLDER_ID = folder.ID")
                .join(TestResultEntity.class, "testCase.ID = testResult.TEST_CASE_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * The environment hangs off the result itself, so no test case join is needed.
     */
    public Query getEnvironments(String fields) {
        Query query = Query.select(fields)
                .distinct()
                .alias(OptionValueEntity.class, "optionValue")
                .alias(TestResultEntity.class, "testResult")
                .join(TestResultEntity.class, "optionValue.ID = testResult.ENVIRONMENT_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * Same path as getTestCaseLabels, with a different alias for the link table and distinct so
     * that each label is listed once.
     */
    public Query getLabels(String fields) {
        Query query = Query.select(fields)
                .distinct()
                .alias(LabelEntity.class, "label")
                .alias(TestCaseEntity.class, "testCase")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestCaseToLabelRelationship.class, "labelRelation")
                .join(TestCaseToLabelRelationship.class, "labelRelation.LABEL_ID = label.ID")
                .join(TestCaseEntity.class, "testCase.ID = labelRelation.TEST_CASE_ID")
                .join(TestResultEntity.class, "testCase.ID = testResult.TEST_CASE_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * Only attachments held directly on a result, matched by TEST_RESULT_ID; step-level
     * attachments come from getTestScriptResultAttachments.
     */
    public Query getTestResultAttachments(String fields) {
        Query query = Query.select(fields)
                .from(AttachmentEntity.class)
                .alias(AttachmentEntity.class, "attachment")
                .alias(TestResultEntity.class, "testResult")
                .join(TestResultEntity.class, "testResult.ID = attachment.TEST_RESULT_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * Step-level attachments reach the result through the script result's TEST_RESULT_ID.
     */
    public Query getTestScriptResultAttachments(String fields) {
        Query query = Query.select(fields)
                .from(AttachmentEntity.class)
                .alias(AttachmentEntity.class, "attachment")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestScriptResultEntity.class, "testScriptResult")
                .join(TestScriptResultEntity.class, "testScriptResult.ID = attachment.TEST_SCRIPT_RESULT_ID")
                .join(TestResultEntity.class, "testResult.ID = testScriptResult.TEST_RESULT_ID");
        return filterParameter.addWhereClause(query);
    }

    /**
     * Issue links on results and on script results follow the same two paths as the attachment
     * queries above.
     */
    public Query getTestResultIssueLinks(String fields) {
        Query query = Query.select(fields)
                .from(IssueLinkEntity.class)
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestResultEntity.class, "testResult")
                .join(TestResultEntity.class, "testResult.ID = issueLink.TEST_RESULT_ID");
        return filterParameter.addWhereClause(query);
    }

    public Query getTestScriptResultIssueLinks(String fields) {
        Query query = Query.select(fields)
                .from(IssueLinkEntity.class)
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestResultEntity.class, "testResult")
                .alias(TestScriptResultEntity.class, "testScriptResult")
                .join(TestScriptResultEntity.class, "testScriptResult.ID = issueLink.TEST_SCRIPT_RESULT_ID")
                .join(TestResultEntity.class, "testResult.ID = testScriptResult.TEST_RESULT_ID");
        return filterParameter.addWhereClause(query);
    }

    public Query getTestScriptResults(String fields) {
        Query query = Query.select(fields)
                .from(TestScriptResultEntity.class)
                .alias(TestScriptResultEntity.class, "testScriptResult")
                .alias(TestResultEntity.class, "testResult")
                .join(TestResultEntity.class, "testResult.ID = testScriptResult.TEST_RESULT_ID");
        // The ordering keys are passed most significant first: result, then parameter set, then
        // the step INDEX. Only INDEX carries an alias prefix.
        return filterParameter.addWhereClause(
                new SteroidedQuery(query)
                        .orderByManyColumns("TEST_RESULT_ID", "PARAMETER_SET_ID", "testScriptResult.INDEX")
        );
    }

}
