/*
 * Assembles a detailed execution report by streaming test runs, test results, test script results,
 * test plans and test cases from the report filter, in that order. Each stream runs through an
 * anonymous EntityStreamCallback that reads from maps filled by earlier steps. Test runs are
 * cached by ID first. Version and issue decorators are initialised with every ID they will later
 * decorate. Results are then attached to lazily created run entries, and script results to the
 * result entries indexed during the previous stream. This means the order of the streams inside
 * getData must be kept.
 */
package com.briledex.testmanager.service.report;

import com.google.common.collect.HashMultimap;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.service.report.TestRunDetailedExecutionReport.SimpleTestResultEntry;
import com.briledex.testmanager.service.report.TestRunDetailedExecutionReport.TestRunEntryWithResults;
import com.briledex.testmanager.service.report.decorator.IssueReportDecorator;
import com.briledex.testmanager.service.report.decorator.ReportDecoratorComponentLocator;
import com.briledex.testmanager.service.report.decorator.VersionReportDecorator;
import com.briledex.testmanager.service.report.filter.ExtendedReportFilter;
import com.briledex.testmanager.service.report.filter.TestResultReportFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class TestRunDetailedExecutionReportBuilder {
    private final TestResultReportFilter testResultReportFilter;
    private final ExtendedReportFilter extendedReportFilter;
    private final ReportDecoratorComponentLocator reportDecoratorComponentLocator;

    public TestRunDetailedExecutionReportBuilder(TestResultReportFilter testResultReportFilter,
                                                 ExtendedReportFilter extendedReportFilter,
                                                 ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.testResultReportFilter = testResultReportFilter;
        this.extendedReportFilter = extendedReportFilter;
        this.reportDecoratorComponentLocator = reportDecoratorComponentLocator;
    }

    /**
     * Builds a fresh report on every call; all caches and indexes are local, so nothing carries
     * over between calls.
     */
    public TestRunDetailedExecutionReport getData() {
        final TestRunDetailedExecutionReport report = new TestRunDetailedExecutionReport();

        // cache some data from TestRunEntities and prepare decorator
        final HashMap<Integer, TestRunEntity> testRunsById = new HashMap<Integer, TestRunEntity>();
        final ArrayList<String> versionIds = new ArrayList<String>();
        // Only the listed columns are requested; the run callback below reads key, name,
        // description, dates, status, version and iteration, so any extra getter used there needs
        // its column added here.
        testResultReportFilter.iterateOverTestRuns("ID,KEY,NAME,DESCRIPTION,START_DATE,END_DATE,TEST_RUN_STATUS_ID,PROJECT_VERSION_ID,ITERATION_ID", new EntityStreamCallback<TestRunEntity, Integer>() {
            @Override
            public void onRowRead(TestRunEntity testRun) {
                testRunsById.put(testRun.getID(), testRun);
                // A version ID is added once per run, so the list passed to the decorator can
                // contain repeats when several runs share a version.
                versionIds.add(testRun.getProjectVersionId());
            }
        });
        // The decorator is initialised with every collected version ID before any result is
        // streamed, because decorate is called on those IDs inside the result callback.
        VersionReportDecorator versionReportDecorator = new VersionReportDecorator(reportDecoratorComponentLocator);
        versionReportDecorator.init(versionIds);

        // prepare decorator with all issues in report
        final HashMultimap<Integer, String> issuesByTestResultId = extendedReportFilter.getIssuesByTestResultIdWithoutTestScriptResults();
        final HashMultimap<Integer, String> issuesByTestScriptResultId = extendedReportFilter.getIssuesByTestScriptResultId();
        final HashMultimap<String, String> issuesByTestCaseId = extendedReportFilter.getCoveredIssuesByTestCaseKey();
        final IssueReportDecorator issueReportDecorator = new IssueReportDecorator(reportDecoratorComponentLocator);
        final ArrayList<String> issues = new ArrayList<String>(issuesByTestResultId.values());
        issues.addAll(issuesByTestScriptResultId.values());
        issues.addAll(issuesByTestCaseId.values());
        issueReportDecorator.init(issues);

        // index attachments by test result/script result id
        final HashMultimap<Integer, AttachmentEntity> attachmentsByTestResultId = extendedReportFilter.getAttachmentsByTestResultId();
        final HashMultimap<Integer, AttachmentEntity> attachmentsByTestScriptResultId = extendedReportFilter.getAttachmentsByTestScriptResultId();

        // index test run entries by id
        final HashMap<Integer, TestRunEntryWithResults> testRunEntryById = new HashMap<Integer, TestRunEntryWithResults>();

        // index test result entries by id
        final HashMap<Integer, SimpleTestResultEntry> testResultEntriesById = new HashMap<Integer, SimpleTestResultEntry>();

        // write test results
        testResultReportFilter.iterateOverTestResults("ID,TEST_CASE_ID,TEST_RUN_ITEM_ID,TEST_RUN_ID,TEST_RESULT_STATUS_ID,EXECUTION_DATE,ESTIMATED_TIME,EXECUTION_TIME,USER_KEY,ENVIRONMENT_ID,AUTOMATED", new EntityStreamCallback<TestResultEntity, Integer>() {
            @Override
            public void onRowRead(TestResultEntity testResult) {
                // The run is looked up in the cache filled by the first stream, which is why runs
                // must be streamed before results.
                TestRunEntity testRun = testRunsById.get(testResult.getTestRun().getID());
                TestRunEntryWithResults testRunEntry;
                // A run entry is created lazily on the first result that references it and reused
                // afterwards; a run therefore gets an entry only when at least one of its results
                // is streamed.
                if (testRunEntryById.containsKey(testRun.getID())) {
                    testRunEntry = testRunEntryById.get(testRun.getID());
                } else {
                    testRunEntry = report.createTestRunEntry(testRun.getKey(),
                            testRun.getName(),
                            testRun.getDescription(),
                            testRun.getPlannedStartDate(),
                            testRun.getPlannedEndDate(),
                            testRun.getStatus().getID(),
                            versionReportDecorator.decorate(testRun.getProjectVersionId()),
                            testRun.getIteration() == null ? null : testRun.getIteration().getID());
                    testRunEntryById.put(testRun.getID(), testRunEntry);
                }
                Set<AttachmentEntity> attachmentEntities = attachmentsByTestResultId.get(testResult.getID());
                SimpleTestResultEntry testResultEntry = testRunEntry.addTestResultEntry(
                        testResult.getTestCase().getID(),
                        testResult.getTestResultStatus(),
                        testResult.getExecutionDate(),
                        testResult.getEstimatedTime(),
                        testResult.getExecutionTime(),
                        testResult.getUserKey(),
                        testResult.getEnvironment(),
                        issueReportDecorator.createIssueEntries(issuesByTestResultId.get(testResult.getID())),
                        AttachmentEntry.createEntries(attachmentEntities),
                        testResult.getAutomated());
                // Indexed so the following script-result stream can find the entry each script
                // result belongs to.
                testResultEntriesById.put(testResult.getID(), testResultEntry);
            }
        });
        // Must run after the result stream: each script result is added to the entry indexed by
        // its parent result ID in testResultEntriesById.
        testResultReportFilter.iterateOverTestScriptResults("ID,INDEX,SOURCE_SCRIPT_TYPE,DESCRIPTION,TEST_DATA,EXPECTED_RESULT,COMMENT,TEST_RESULT_STATUS_ID,TEST_RESULT_ID", new EntityStreamCallback<TestScriptResultEntity, Integer>() {
            @Override
            public void onRowRead(TestScriptResultEntity testScriptResult) {
                SimpleTestResultEntry testResultEntry = testResultEntriesById.get(testScriptResult.getTestResult().getID());
                Set<AttachmentEntity> attachmentEntities = attachmentsByTestScriptResultId.get(testScriptResult.getID());
                testResultEntry.addTestScriptResult(testScriptResult.getIndex(),
                        testScriptResult.getSourceScriptType().name(),
                        testScriptResult.getDescription(),
                        testScriptResult.getTestData(),
                        testScriptResult.getExpectedResult(),
                        testScriptResult.getComment(),
                        testScriptResult.getTestResultStatus(),
                        issueReportDecorator.createIssueEntries(issuesByTestScriptResultId.get(testScriptResult.getID())),
                        AttachmentEntry.createEntries(attachmentEntities));
            }
        });

        // write indexed test plans
        testResultReportFilter.iterateOverTestPlans("ID,KEY,NAME,OBJECTIVE,STATUS_ID", new EntityStreamCallback<TestPlanEntity, Integer>() {
            @Override
            public void onRowRead(TestPlanEntity testPlanEntity) {
                report.addIndexedTestPlan(testPlanEntity.getID(),
                        testPlanEntity.getKey(),
                        testPlanEntity.getName(),
                        testPlanEntity.getObjective(),
                        testPlanEntity.getStatus().getID());
            }
        });

        // write indexed test cases
        testResultReportFilter.iterateOverTestCases("ID,KEY,NAME,OBJECTIVE,PRECONDITION", new EntityStreamCallback<TestCaseEntity, Integer>() {
            @Override
            public void onRowRead(TestCaseEntity testCaseEntity) {
                report.addIndexedTestCase(testCaseEntity.getID(),
                        testCaseEntity.getKey(),
                        testCaseEntity.getName(),
                        testCaseEntity.getObjective(),
                        testCaseEntity.getPrecondition(),
                        issueReportDecorator.createIssueEntries(issuesByTestCaseId.get(testCaseEntity.getKey())));
            }
        }, false);

        return report;
    }

    /**
     * Selects rows whose TEST_RESULT_ID equals the given ID, ordered by INDEX.
     */
    private Query getTestResultsQuery(int testResultId) {
        return Query.select("").where("TEST_RESULT_ID = ?", testResultId).order("INDEX");
    }
}
