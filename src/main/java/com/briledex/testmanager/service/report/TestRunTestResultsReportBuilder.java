/*
 * Builds a TestRunTestResultsReport by streaming test result rows from the filter and turning each
 * row into one report entry. Everything the callback needs is prepared before streaming starts:
 * test case names and keys, test run keys, test plan keys by run id, issue ids by result id, and a
 * user decorator and an issue decorator. The per-row callback then only reads these in-memory
 * lookups. The two filters supply both the rows and the lookups, and the locator is handed to each
 * decorator.
 */
package com.briledex.testmanager.service.report;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.service.report.decorator.IssueReportDecorator;
import com.briledex.testmanager.service.report.decorator.ReportDecoratorComponentLocator;
import com.briledex.testmanager.service.report.decorator.UserReportDecorator;
import com.briledex.testmanager.service.report.filter.ExtendedReportFilter;
import com.briledex.testmanager.service.report.filter.TestResultReportFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import net.java.ao.EntityStreamCallback;

public class TestRunTestResultsReportBuilder {

    private final TestResultReportFilter testResultReportFilter;
    private final ExtendedReportFilter extendedReportFilter;
    private final ReportDecoratorComponentLocator reportDecoratorComponentLocator;

    public TestRunTestResultsReportBuilder(TestResultReportFilter testResultReportFilter, ExtendedReportFilter extendedReportFilter, ReportDecoratorComponentLocator componentLocator) {
        this.testResultReportFilter = testResultReportFilter;
        this.extendedReportFilter = extendedReportFilter;
        this.reportDecoratorComponentLocator = componentLocator;
    }

    /**
     * Each call builds a new report and new decorators, so nothing carries over between calls.
     */
    public TestRunTestResultsReport getData() {
        final TestRunTestResultsReport report = new TestRunTestResultsReport();
        final EntityInfoIndex testCaseInfo = testResultReportFilter.getTestCaseInfo();
        final EntityInfoIndex testRunInfo = testResultReportFilter.getTestRunInfo();
        final HashMap<Integer, String> testPlanKeysByTestRunId = testResultReportFilter.getTestPlanKeysByTestRunId();
        // The user decorator is initialized with the filter's user keys before any row is read,
        // and the callback then uses it for each row's user key.
        final UserReportDecorator userReportDecorator = new UserReportDecorator(reportDecoratorComponentLocator).init(testResultReportFilter.getUserKeys());
        final HashMultimap<Integer, String> issuesByTestResultId = extendedReportFilter.getIssuesByTestResultId();
        final IssueReportDecorator issueReportDecorator = new IssueReportDecorator(reportDecoratorComponentLocator);
        // init gets the issue ids of all results at once, and this one decorator is reused for
        // every row.
        issueReportDecorator.init(issuesByTestResultId.values());
        // Only the listed columns are requested for each row, so a new getter used in the callback
        // needs its column added here.
        testResultReportFilter.iterateOverTestResults("ID,TEST_CASE_ID,TEST_RUN_ID,TEST_RESULT_STATUS_ID,EXECUTION_DATE,ESTIMATED_TIME,EXECUTION_TIME,USER_KEY,ENVIRONMENT_ID,AUTOMATED", new EntityStreamCallback<TestResultEntity, Integer>() {
            @Override
            public void onRowRead(TestResultEntity testResultEntity) {
                // Lists.transform returns a lazy view, so decorateKey runs each time an element is
                // read, not here. Copying the multimap's set into an ArrayList gives the view a
                // fixed order, and a result with no linked issues yields an empty list.
                List<GenericKeyEntry> issueKeys = Lists.transform(new ArrayList<>(issuesByTestResultId.get(testResultEntity.getID()))
                        , new Function<String, GenericKeyEntry>() {
                            @Nullable
                            @Override
                            public GenericKeyEntry apply(@Nullable String input) {
                                return new GenericKeyEntry(issueReportDecorator.decorateKey(input)); }
                        });
                report.addTestResultEntry(
                        testCaseInfo.getNameById(testResultEntity.getTestCase().getID()),
                        testCaseInfo.getKeyById(testResultEntity.getTestCase().getID()),
                        testResultEntity.getTestRun() != null ? testRunInfo.getKeyById(testResultEntity.getTestRun().getID()) : null,
                        testResultEntity.getTestRun() != null ? testPlanKeysByTestRunId.get(testResultEntity.getTestRun().getID()) : null,
                        issueKeys.isEmpty() ? null : issueKeys,
                        testResultEntity.getTestResultStatus(),
                        testResultEntity.getExecutionDate(),
                        testResultEntity.getEstimatedTime(),
                        testResultEntity.getExecutionTime(),
                        testResultEntity.getUserKey(),
                        userReportDecorator.decorate(testResultEntity.getUserKey()),
                        testResultEntity.getEnvironment(),
                        testResultEntity.getAutomated());
            }
        });

        return report;
    }

}
