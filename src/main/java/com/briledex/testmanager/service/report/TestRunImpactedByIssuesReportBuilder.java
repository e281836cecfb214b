/*
 * Builds the issues-impact report in two streaming passes over test results: first those with
 * issues of their own, then those whose script results have issues. getData prepares the shared
 * state the passes need: test case info, an issue decorator initialised with the issues of both
 * kinds, and a user decorator. The map of entries from the first pass lets the second pass add
 * script-result issues to the same ImpactEntry, so a result appears in the report only once. Each
 * result's issue links are streamed through IssueLinkStreamCallback into its entry.
 */
package com.briledex.testmanager.service.report;

import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.service.report.TestRunImpactedByIssuesReport.ImpactEntry;
import com.briledex.testmanager.service.report.decorator.IssueReportDecorator;
import com.briledex.testmanager.service.report.decorator.ReportDecoratorComponentLocator;
import com.briledex.testmanager.service.report.decorator.UserReportDecorator;
import com.briledex.testmanager.service.report.filter.TestResultReportFilter;

import java.util.HashMap;
import java.util.HashSet;

import net.java.ao.EntityStreamCallback;

public class TestRunImpactedByIssuesReportBuilder {
    /**
     * The name and key lookup, and both decorators, are reassigned on each getData call and read
     * by the helpers and callbacks, so they must be set before either pass runs.
     */
    private EntityInfoIndex testCaseInfo;
    private UserReportDecorator userReportDecorator;
    private final TestResultReportFilter testResultReportFilter;
    private final ReportDecoratorComponentLocator reportDecoratorComponentLocator;
    private IssueReportDecorator issueReportDecorator;

    /**
     * Adds each streamed issue link to the one ImpactEntry it was created for, decorating the
     * issue ID through the builder's issue decorator.
     */
    private class IssueLinkStreamCallback
            implements EntityStreamCallback<IssueLinkEntity, Integer> {
        private final ImpactEntry impactEntry;

        public IssueLinkStreamCallback(ImpactEntry impactEntry) {
            this.impactEntry = impactEntry;
        }

        @Override
        public void onRowRead(IssueLinkEntity issueLinkEntity) {
            impactEntry.addIssue(createIssueEntry(issueLinkEntity.getIssueId()));
        }
    }

    public TestRunImpactedByIssuesReportBuilder(TestResultReportFilter testResultReportFilter, ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.testResultReportFilter = testResultReportFilter;
        this.reportDecoratorComponentLocator = reportDecoratorComponentLocator;
    }

    public TestRunImpactedByIssuesReport getData() {
        final TestRunImpactedByIssuesReport report = new TestRunImpactedByIssuesReport();
        final HashMap<Integer, ImpactEntry> testResultEntries = new HashMap<Integer, ImpactEntry>();

        this.testCaseInfo = testResultReportFilter.getTestCaseInfo();

        // A HashSet removes issue keys shared between results and script results before the
        // decorator is initialised.
        HashSet<String> allIssues = new HashSet<String>();
        allIssues.addAll(testResultReportFilter.getTestResultIssues());
        allIssues.addAll(testResultReportFilter.getTestScriptResultIssues());
        issueReportDecorator = new IssueReportDecorator(reportDecoratorComponentLocator).init(allIssues);
        userReportDecorator = new UserReportDecorator(reportDecoratorComponentLocator).init(testResultReportFilter.getUserKeys());

        // The result pass must come first: the script pass reuses entries recorded in
        // testResultEntries.
        handleTestResultsIssues(report, testResultEntries);
        handleTestScriptResultIssues(report, testResultEntries);

        return report;
    }

    private void handleTestResultsIssues(final TestRunImpactedByIssuesReport report, final HashMap<Integer, ImpactEntry> testResultEntries) {
        testResultReportFilter.iterateOverTestResultsWithIssues("ID,TEST_CASE_ID,TEST_RESULT_STATUS_ID,EXECUTION_DATE,ESTIMATED_TIME,EXECUTION_TIME,USER_KEY,ENVIRONMENT_ID", new EntityStreamCallback<TestResultEntity, Integer>() {
            @Override
            public void onRowRead(final TestResultEntity testResultEntity) {
                // Skips a result already handled, so repeated rows for the same result create no
                // second entry.
                if (testResultEntries.containsKey(testResultEntity.getID())) return;
                final ImpactEntry impactEntry = addImpactEntry(testResultEntity, report);
                testResultEntries.put(testResultEntity.getID(), impactEntry);
                // Issue links are streamed per result right after its entry is created and added
                // to that entry.
                testResultReportFilter.iterateOverTestResultIssueLinks("ID,ISSUE_ID", testResultEntity.getID(), new IssueLinkStreamCallback(impactEntry));
            }
        });
    }

    private void handleTestScriptResultIssues(final TestRunImpactedByIssuesReport report, final HashMap<Integer, ImpactEntry> testResultEntries) {
        final HashMap<Integer, ImpactEntry> testScriptResultEntries = new HashMap<Integer, ImpactEntry>();

        testResultReportFilter.iterateOverTestResultsWithTestScriptResultIssues("ID,TEST_CASE_ID,TEST_RESULT_STATUS_ID,EXECUTION_DATE,ESTIMATED_TIME,EXECUTION_TIME,USER_KEY,ENVIRONMENT_ID", new EntityStreamCallback<TestResultEntity, Integer>() {
            @Override
            public void onRowRead(TestResultEntity testResultEntity) {
                // A separate map guards against handling the same result twice within the script
                // pass.
                if (testScriptResultEntries.containsKey(testResultEntity.getID())) return;
                // A result already added by the first pass gets its script-result issues on the
                // existing entry; otherwise a new entry is created.
                ImpactEntry impactEntry = (testResultEntries.containsKey(testResultEntity.getID()))
                        ? testResultEntries.get(testResultEntity.getID())
                        : addImpactEntry(testResultEntity, report);
                testScriptResultEntries.put(testResultEntity.getID(), impactEntry);
                testResultReportFilter.iterateOverTestScriptResultIssueLinks("ID,ISSUE_ID", testResultEntity.getID(), new IssueLinkStreamCallback(impactEntry));
            }
        });
    }

    private GenericIssueEntry createIssueEntry(String issueId) {
        return issueReportDecorator.createIssueEntry(issueId);
    }

    /**
     * Name and key come from the test case index by test case ID, and the user name comes from the
     * user decorator.
     */
    private ImpactEntry addImpactEntry(TestResultEntity testResultEntity, TestRunImpactedByIssuesReport report) {
        return report.addImpactEntry(testCaseInfo.getNameById(testResultEntity.getTestCase().getID()),
                testCaseInfo.getKeyById(testResultEntity.getTestCase().getID()),
                testResultEntity.getTestResultStatus(),
                testResultEntity.getExecutionDate(),
                testResultEntity.getEstimatedTime(),
                testResultEntity.getExecutionTime(),
                testResultEntity.getUserKey(),
                userReportDecorator.decorate(testResultEntity.getUserKey()),
                testResultEntity.getEnvironment());
    }
}
