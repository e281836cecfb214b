/*
 * Builds the test run issues report from a prepared TestResultReportFilter. Issue ids from results
 * and from steps are merged and turned into full entries. Then one tester entry is added per user
 * key in the filter. Each decorator is given the whole set of ids or keys through init before it
 * decorates any single one.
 */
package com.briledex.testmanager.service.report;

import com.briledex.testmanager.service.report.decorator.IssueReportDecorator;
import com.briledex.testmanager.service.report.decorator.ReportDecoratorComponentLocator;
import com.briledex.testmanager.service.report.decorator.UserReportDecorator;
import com.briledex.testmanager.service.report.filter.TestResultReportFilter;

import java.util.HashSet;

/**
 * Lists the issues linked to the filtered test results or their steps, and how many distinct
 * issues each tester reported.
 */
public class TestRunIssuesReportBuilder {

    private final TestResultReportFilter testResultReportFilter;
    private final ReportDecoratorComponentLocator reportDecoratorComponentLocator;

    public TestRunIssuesReportBuilder(TestResultReportFilter testResultReportFilter, ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.testResultReportFilter = testResultReportFilter;
        this.reportDecoratorComponentLocator = reportDecoratorComponentLocator;
    }

    public TestRunIssuesReport getData() {
        TestRunIssuesReport report = new TestRunIssuesReport();

        // Both issue sources go into one set, so an issue linked to a result and to a step is
        // listed once.
        HashSet<String> allIssues = new HashSet<>();
        allIssues.addAll(testResultReportFilter.getTestResultIssues());
        allIssues.addAll(testResultReportFilter.getTestScriptResultIssues());
        // init receives the merged set before the loop, so every issue id is known to the
        // decorator when its entry is built.
        IssueReportDecorator issueReportDecorator = new IssueReportDecorator(reportDecoratorComponentLocator).init(allIssues);

        HashSet<GenericIssueEntry> issues = new HashSet<>();
        for (String issueId : allIssues) {
            issues.add(issueReportDecorator.createFullIssueEntry(issueId));
        }
        report.addIssues(issues);

        HashSet<String> userKeys = testResultReportFilter.getUserKeys();
        UserReportDecorator userReportDecorator = new UserReportDecorator(reportDecoratorComponentLocator).init(userKeys);
        for (String userKey : userKeys) {
            // The count comes from the filter, not from the issues set built above.
            report.addTesterEntry(userKey, userReportDecorator.decorate(userKey), testResultReportFilter.countIssuesByUser(userKey));
        }

        return report;
    }
}
