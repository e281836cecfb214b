/*
 * Builds a TestRunCoverageReport in two passes over the filter's test results. First, for each
 * covered issue ID, it adds an entry labelled by the issue decorator and streams into it the
 * results covering that issue, recording each result ID. Then it streams every result outside
 * those IDs into one entry with a null issue and label, which is created only when the first such
 * row arrives. Test case name and key come from an EntityInfoIndex, and user names from a
 * decorator kept in a field so the private helper can reach it. That field is replaced on each
 * getData call.
 */
package com.briledex.testmanager.service.report;

import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.service.report.decorator.IssueReportDecorator;
import com.briledex.testmanager.service.report.decorator.ReportDecoratorComponentLocator;
import com.briledex.testmanager.service.report.decorator.UserReportDecorator;
import com.briledex.testmanager.service.report.filter.TestResultReportFilter;

import java.util.HashSet;

import net.java.ao.EntityStreamCallback;

public class TestRunCoverageReportBuilder {
    private final TestResultReportFilter testResultReportFilter;
    private final ReportDecoratorComponentLocator reportDecoratorComponentLocator;

    // Set up in getData()
    private UserReportDecorator userReportDecorator;

    // -- Public

    public TestRunCoverageReportBuilder(TestResultReportFilter testResultReportFilter,
                                        ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.testResultReportFilter = testResultReportFilter;
        this.reportDecoratorComponentLocator = reportDecoratorComponentLocator;
    }

    public TestRunCoverageReport getData() {
        TestRunCoverageReport report = new TestRunCoverageReport();
        EntityInfoIndex testCaseInfo = testResultReportFilter.getTestCaseInfo();
        userReportDecorator = new UserReportDecorator(reportDecoratorComponentLocator)
                .init(testResultReportFilter.getUserKeys());

        // Save TestResult IDs so that we can also fetch test run items that don't cover any issue
        HashSet<String> coveredIssueIds = testResultReportFilter.getCoveredIssues();
        // A result that covers issues A and B is added under both entries, but its ID goes into
        // this set once; the set only serves the exclusion in the second pass.
        final HashSet<Integer> addedTestResultIds = new HashSet<>();

        // Covered issues
        IssueReportDecorator issueReportDecorator = new IssueReportDecorator(reportDecoratorComponentLocator)
                .init(coveredIssueIds);
        // HashSet iteration order is unspecified, so the coverage entries follow no sorted order.
        for (String coveredIssueId : coveredIssueIds) {
            TestRunCoverageReport.CoverageEntry coverageEntry = report.addCoverageEntry(coveredIssueId,
                    issueReportDecorator.decorateKey(coveredIssueId));
            // coverageEntry is captured by the callback, so each row lands in the entry created
            // for this issue.
            testResultReportFilter.iterateOverTestResultsByCoveredIssue(
                    "ID,TEST_CASE_ID,TEST_RESULT_STATUS_ID,EXECUTION_DATE,ESTIMATED_TIME,EXECUTION_TIME,USER_KEY,ENVIRONMENT_ID",
                    coveredIssueId,
                    new EntityStreamCallback<TestResultEntity, Integer>() {
                        @Override
                        public void onRowRead(TestResultEntity testResultEntity) {
                            addedTestResultIds.add(testResultEntity.getID());
                            addTestResultEntry(testResultEntity, coverageEntry, testCaseInfo);
                        }
                    });
        }

        // Test run items that do not cover any issue
        final TestRunCoverageReport.CoverageEntry[] noCoverageEntry = new TestRunCoverageReport.CoverageEntry[1]; //deferred
        // With no covered results, the set converts to a zero-length array.
        testResultReportFilter.iterateOverTestResultsExcept(
                "ID,TEST_CASE_ID,TEST_RESULT_STATUS_ID,EXECUTION_DATE,ESTIMATED_TIME,EXECUTION_TIME,USER_KEY,ENVIRONMENT_ID",
                addedTestResultIds.toArray(new Integer[0]), new EntityStreamCallback<TestResultEntity, Integer>() {
                    @Override
                    public void onRowRead(TestResultEntity testResultEntity) {
                        // Defer the creation of the no-coverage entry until at least one test result is created for it
                        if (noCoverageEntry[0] == null) {
                            noCoverageEntry[0] = report.addCoverageEntry(null, null);
                        }
                        addTestResultEntry(testResultEntity, noCoverageEntry[0], testCaseInfo);
                    }
                });

        return report;
    }

    // -- Private

    private void addTestResultEntry(TestResultEntity testResultEntity, TestRunCoverageReport.CoverageEntry coverageEntry, EntityInfoIndex testCaseInfo) {
        // The test case ID indexes the EntityInfoIndex for both name and key; the raw user key is
        // passed alongside its decorated name.
        coverageEntry.addTestResultEntry(
                testCaseInfo.getNameById(testResultEntity.getTestCase().getID()),
                testCaseInfo.getKeyById(testResultEntity.getTestCase().getID()),
                testResultEntity.getTestResultStatus(), testResultEntity.getExecutionDate(),
                testResultEntity.getEstimatedTime(), testResultEntity.getExecutionTime(),
                testResultEntity.getUserKey(), userReportDecorator.decorate(testResultEntity.getUserKey()),
                testResultEntity.getEnvironment() != null ? testResultEntity.getEnvironment().getID() : null);
    }
}
