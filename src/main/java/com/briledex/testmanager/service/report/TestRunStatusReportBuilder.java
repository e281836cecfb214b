/*
 * Runs the test result query once and fills a TestRunStatusReport: status totals with execution
 * dates, then entries for components, testers, priorities, environments, labels and covered
 * issues, each with a count per configured status. Each criterion's id set gets a null added so
 * results without that criterion form their own group, and any id whose filtered results are empty
 * is skipped. Components, testers and issues get display text from a decorator primed with the ids
 * before the null is added; priorities, environments and labels keep raw ids.
 */
package com.briledex.testmanager.service.report;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.service.report.decorator.ComponentReportDecorator;
import com.briledex.testmanager.service.report.decorator.IssueReportDecorator;
import com.briledex.testmanager.service.report.decorator.ReportDecoratorComponentLocator;
import com.briledex.testmanager.service.report.decorator.UserReportDecorator;
import com.briledex.testmanager.service.report.filter.TestResultFilter;

import java.util.Collection;
import java.util.HashSet;

public class TestRunStatusReportBuilder {

    private final ActiveObjects activeObjects;

    private final FilterParameter filterParameter;

    private final OptionValueEntity[] testResultStatuses;

    private final TestResultFilter testResultFilter;

    private final ReportDecoratorComponentLocator reportDecoratorComponentLocator;

    public TestRunStatusReportBuilder(ActiveObjects activeObjects, FilterParameter filterParameter,
                                      OptionValueEntity[] testResultStatuses, TestResultFilter testResultFilter,
                                      ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.activeObjects = activeObjects;
        this.filterParameter = filterParameter;
        this.testResultStatuses = testResultStatuses;
        this.testResultFilter = testResultFilter;
        this.reportDecoratorComponentLocator = reportDecoratorComponentLocator;
    }

    public TestRunStatusReport getData() {
        // Runs before any id lookup or filtering in this method.
        testResultFilter.query(activeObjects, filterParameter);

        TestRunStatusReport report = new TestRunStatusReport();

        handleTestCases(report);

        HashSet<String> componentIds = testResultFilter.getComponentIds();
        ComponentReportDecorator componentReportDecorator =
                new ComponentReportDecorator(reportDecoratorComponentLocator);
        // init receives the ids before addNull inserts null into this same set.
        componentReportDecorator.init(componentIds);
        for (String componentId : addNull(componentIds)) {
            Collection<TestResultEntity> testResults = testResultFilter.filterByComponent(componentId);
            // Also drops the null group when every result has a component, so that group appears
            // only for results without one.
            if (testResults.isEmpty()) {
                continue;
            }
            handleGenericEntry(report.addComponentEntry(componentId, componentReportDecorator.decorate(componentId)),
                    testResults);
        }

        HashSet<String> userKeys = testResultFilter.getUserKeys();
        UserReportDecorator userReportDecorator = new UserReportDecorator(reportDecoratorComponentLocator);
        userReportDecorator.init(userKeys);
        for (String userKey : addNull(userKeys)) {
            Collection<TestResultEntity> testResults = testResultFilter.filterByUserKey(userKey);
            if (testResults.isEmpty()) {
                continue;
            }
            handleGenericEntry(report.addTesterEntry(userKey, userReportDecorator.decorate(userKey)), testResults);
        }

        // No decorator here, so the entry carries only the raw priority id and no label.
        for (Integer priorityId : addNull(testResultFilter.getPriorityIds())) {
            Collection<TestResultEntity> testResults = testResultFilter.filterByPriorityId(priorityId);
            if (testResults.isEmpty()) {
                continue;
            }
            handleGenericEntry(report.addPriorityEntry(priorityId), testResults);
        }

        for (Integer environmentId : addNull(testResultFilter.getEnvironmentIds())) {
            Collection<TestResultEntity> testResults = testResultFilter.filterByEnvironmentId(environmentId);
            if (testResults.isEmpty()) {
                continue;
            }
            handleGenericEntry(report.addEnvironmentEntry(environmentId), testResults);
        }

        for (String label : addNull(testResultFilter.getLabels())) {
            Collection<TestResultEntity> testResults = testResultFilter.filterByLabel(label);
            if (testResults.isEmpty()) {
                continue;
            }
            handleGenericEntry(report.addLabelEntry(label), testResults);
        }

        HashSet<String> issueIds = testResultFilter.getCoveredIssueIds();
        IssueReportDecorator issueReportDecorator =
                new IssueReportDecorator(reportDecoratorComponentLocator);
        issueReportDecorator.init(issueIds);
        for (String issueId : addNull(issueIds)) {
            Collection<TestResultEntity> testResults = testResultFilter.filterByCoveredIssue(issueId);
            if (testResults.isEmpty()) {
                continue;
            }

            // Issue entries are labelled with decorateKey, not decorate as for components and
            // testers.
            handleGenericEntry(report.addIssueEntry(issueId, issueReportDecorator.decorateKey(issueId)),
                    testResults);
        }

        return report;
    }

    /**
     * Adds null to the given set itself and returns that same set, so the set obtained from the
     * filter now contains null; a set already holding null is unchanged.
     */
    private <T> HashSet<T> addNull(HashSet<T> items) {
        items.add(null);
        return items;
    }

    /**
     * Counts each configured status over all queried results; a result without an execution date
     * still counts but adds no date.
     */
    private void handleTestCases(TestRunStatusReport report) {
        for (OptionValueEntity status : testResultStatuses) {
            Collection<TestResultEntity> testResults = testResultFilter.filterByStatus(status.getID());
            report.addTestCaseEntry(status, testResults.size());

            // Collect execution dates per status
            TestRunStatusReport.OvertimeEntry overtimeEntry = report.addOvertimeEntry(status);
            for (TestResultEntity testResult : testResults) {
                if (testResult.getExecutionDate() == null) {
                    continue;
                }
                overtimeEntry.addDateEntry(testResult.getExecutionDate());
            }
        }
    }

    /**
     * Adds one count per configured status, zero counts included; statuses sharing a name merge
     * inside the entry.
     */
    private void handleGenericEntry(TestRunStatusReport.IndexedStatusEntry entry,
                                    Collection<TestResultEntity> testResults) {
        for (OptionValueEntity status : testResultStatuses) {
            int count = testResultFilter.filterByStatus(testResults, status.getID()).size();
            entry.addStatusEntry(status, count);
        }
    }

}
