/*
 * Builds the summary report from counts queried through TestResultReportFilter, deriving every
 * completed figure as a total minus the results in the remaining statuses, overall and per tester.
 */
package com.briledex.testmanager.service.report;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.service.report.filter.TestResultReportFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class TestRunSummaryReportBuilder {

    private final TestResultReportFilter testResultReportFilter;

    private final OptionValueEntity[] statuses;

    TestRunSummaryReportBuilder(OptionValueEntity[] statuses, TestResultReportFilter testResultReportFilter) {
        this.statuses = statuses;
        this.testResultReportFilter = testResultReportFilter;
    }

    public TestRunSummaryReport getData() {
        // Derived from the configured statuses and reused for the overall and every per-tester
        // remaining count.
        Collection<Integer> remainingStatusIds = testResultReportFilter.getRemainingStatusIds(Arrays.asList(statuses));

        int totalCount = testResultReportFilter.countTestResults();

        HashSet<String> userKeys = testResultReportFilter.getUserKeys();

        // Example: 10 results with 4 in remaining statuses give completed 6 and remaining 4.
        int remainingCount = testResultReportFilter.countTestResultsByStatuses(remainingStatusIds.toArray(new Integer[0]));

        TestRunSummaryReport summaryReport = new TestRunSummaryReport();
        summaryReport.setTotal(totalCount - remainingCount, remainingCount);

        for (OptionValueEntity status : statuses) {
            int count = testResultReportFilter.countTestResultsByStatus(status.getID());
            // Each status percentage uses the overall result count as its base.
            summaryReport.addStatusEntry(status, count, totalCount);
        }

        for (String userKey : userKeys) {
            int total = testResultReportFilter.countTestResultsByUserKey(userKey);
            int remaining = testResultReportFilter.countTestResultsByStatusesAndUserKey(remainingStatusIds.toArray(new Integer[0]), userKey);
            summaryReport.addTesterEntry(userKey, total - remaining, remaining);
        }

        // A null user key counts results without a tester; their entry is added last and only when
        // there is at least one such result.
        int unassignedTotalCount = testResultReportFilter.countTestResultsByUserKey(null);
        if (unassignedTotalCount != 0) {
            int remaining = testResultReportFilter.countTestResultsByStatusesAndUserKey(remainingStatusIds.toArray(new Integer[0]), null);
            summaryReport.addTesterEntry(null, unassignedTotalCount - remaining, remaining);
        }

        return summaryReport;
    }

}
