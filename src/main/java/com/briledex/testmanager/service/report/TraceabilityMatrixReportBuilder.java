/*
 * Builds a TraceabilityMatrixReport from the extended report filter in two steps. It first turns
 * every covered issue id into a key and stores that list on the report. It then streams test cases
 * and adds one entry per distinct test case key, holding the covered issues and the last result
 * status. One IssueReportDecorator, initialized with all covered issue ids, serves both the
 * top-level list and every entry, so ids are converted the same way throughout.
 */
package com.briledex.testmanager.service.report;

import com.google.common.collect.HashMultimap;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.service.report.decorator.IssueReportDecorator;
import com.briledex.testmanager.service.report.decorator.ReportDecoratorComponentLocator;
import com.briledex.testmanager.service.report.filter.ExtendedReportFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.java.ao.EntityStreamCallback;

public class TraceabilityMatrixReportBuilder {

    private final ExtendedReportFilter extendedReportFilter;
    private final ReportDecoratorComponentLocator reportDecoratorComponentLocator;

    public TraceabilityMatrixReportBuilder(ExtendedReportFilter extendedReportFilter, ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.extendedReportFilter = extendedReportFilter;
        this.reportDecoratorComponentLocator = reportDecoratorComponentLocator;
    }

    public TraceabilityMatrixReport getData() {
        final TraceabilityMatrixReport report = new TraceabilityMatrixReport();
        List<String> allIssueIds = new ArrayList<>(extendedReportFilter.getCoveredIssueIds());
        // The decorator is initialized before any key is decorated, both here and in the callback.
        final IssueReportDecorator issueReportDecorator = new IssueReportDecorator(reportDecoratorComponentLocator).init(allIssueIds);
        report.setIssueKeys(getIssueKeys(allIssueIds, issueReportDecorator));

        final HashMultimap<String, String> issuesByTestCaseId = extendedReportFilter.getCoveredIssuesByTestCaseKey();
        // This map is keyed by numeric test case id, while the issue multimap above is keyed by
        // test case key.
        final Map<Integer, Integer> lastTestResultIdByTestCase = extendedReportFilter.getlastTestResultStatusIdByTestCase();
        final List<String> mappedTestCaseKeys = new ArrayList<>();
        extendedReportFilter.iterateOverTestCases("ID,KEY", new EntityStreamCallback<TestCaseEntity, Integer>() {
            @Override
            public void onRowRead(TestCaseEntity testCaseEntity) {
                // Only the first streamed row for a key becomes an entry, and later rows with the
                // same key are skipped; the list lookup scans every key seen so far.
                if (mappedTestCaseKeys.contains(testCaseEntity.getKey())) {
                    return;
                }
                mappedTestCaseKeys.add(testCaseEntity.getKey());
                TraceabilityMatrixReport.TaceabilityMatrixEntry traceabilityMatrixEntry = report.createTraceabilityMatrixEntry(testCaseEntity.getKey());
                // HashMultimap.get returns an empty set for a key with no covered issues, so such
                // an entry gets no issues.
                for (String issueId: issuesByTestCaseId.get(testCaseEntity.getKey())) {
                    traceabilityMatrixEntry.addIssue(issueReportDecorator.decorateKey(issueId));
                }
                // A test case id with no entry gives null, which setLastTestResultStatus ignores.
                traceabilityMatrixEntry.setLastTestResultStatus(lastTestResultIdByTestCase.get(testCaseEntity.getID()));
            }
        }, false);

        return report;
    }

    /**
     * Keeps the order of allIssueIds and uses the same decorator as the entries, so keys match
     * those stored on each entry.
     */
    private List<String> getIssueKeys(List<String> allIssueIds, IssueReportDecorator issueReportDecorator) {
        final ArrayList<String> allIssueKeys = new ArrayList<>();
        for (String issueId: allIssueIds) {
            allIssueKeys.add(issueReportDecorator.decorateKey(issueId));
        }
        return allIssueKeys;
    }
}
