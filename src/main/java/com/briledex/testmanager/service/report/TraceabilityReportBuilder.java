/*
 * Builds a TraceabilityReport in up to three passes over data from the extended report filter. The
 * first pass adds covered issues with the test runs that reach them. The second adds distinct test
 * cases with the issue keys they cover. The third runs only when includeTestResults is true and
 * adds each test case's results with the issues linked to each result. filterParameter decides
 * whether a test case keeps all its results or only the latest, and the result pass walks
 * report.testCases, so it must run after the test case stream.
 */
package com.briledex.testmanager.service.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.service.report.decorator.IssueReportDecorator;
import com.briledex.testmanager.service.report.decorator.ReportDecoratorComponentLocator;
import com.briledex.testmanager.service.report.decorator.UserReportDecorator;
import com.briledex.testmanager.service.report.filter.ExtendedReportFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.java.ao.EntityStreamCallback;

public class TraceabilityReportBuilder {

    private final ExtendedReportFilter extendedReportFilter;
    private final ReportDecoratorComponentLocator reportDecoratorComponentLocator;
    /**
     * Boxed, and getData treats null the same as false.
     */
    private final Boolean includeTestResults;
    private final FilterParameter filterParameter;

    public TraceabilityReportBuilder(ExtendedReportFilter extendedReportFilter, ReportDecoratorComponentLocator reportDecoratorComponentLocator, Boolean includeTestResults, FilterParameter filterParameter) {
        this.extendedReportFilter = extendedReportFilter;
        this.reportDecoratorComponentLocator = reportDecoratorComponentLocator;
        this.includeTestResults = includeTestResults;
        this.filterParameter = filterParameter;
    }

    public TraceabilityReport getData() {
        final TraceabilityReport report = new TraceabilityReport();
        List<String> allIssueIds = new ArrayList<>(extendedReportFilter.getCoveredIssueIds());
        // One decorator, initialized with every covered issue id, creates all top-level issue
        // entries.
        final IssueReportDecorator issueReportDecorator = new IssueReportDecorator(reportDecoratorComponentLocator).init(allIssueIds);

        // Test runs come from a single query grouped by issue id; an issue with no runs gets an
        // empty collection and so an empty run list.
        Multimap<String, TestRunEntity> testRunsByIssueId = extendedReportFilter.getTestRunsByIssueId("ID,KEY,NAME");
        for (String issueId: allIssueIds) {
            TraceabilityReport.IssueTraceabilityEntry issueTraceabilityEntry = report.addCoveredIssue(issueReportDecorator.createIssueEntry(issueId));
            Collection<TestRunEntity> testRunEntities = testRunsByIssueId.get(issueId);
            for (TestRunEntity testRunEntity: testRunEntities) {
                issueTraceabilityEntry.addTestRun(testRunEntity.getKey(), testRunEntity.getName());
            }
        }

        final HashMultimap<String, String> coveredIssuesByTestCaseId = extendedReportFilter.getCoveredIssuesByTestCaseKey();
        final List<String> mappedTestCaseKeys = new ArrayList<>();
        extendedReportFilter.iterateOverTestCases("ID,KEY,NAME,STATUS_ID", new EntityStreamCallback<TestCaseEntity, Integer>() {
            @Override
            public void onRowRead(TestCaseEntity testCaseEntity) {
                // Only the first streamed row per key becomes a test case entry, so the result
                // pass later sees each key once.
                if (mappedTestCaseKeys.contains(testCaseEntity.getKey())) {
                    return;
                }
                mappedTestCaseKeys.add(testCaseEntity.getKey());
                // getStatus() is read without a null check, so every streamed test case must have
                // a status.
                TraceabilityReport.TestCaseTraceabilityEntry testCaseEntry = report.addTestCase(testCaseEntity.getID(),
                        testCaseEntity.getKey(),
                        testCaseEntity.getName(),
                        testCaseEntity.getStatus().getID());
                // HashMultimap.get gives an empty set for a key with no covered issues, so that
                // entry's issue list stays empty.
                testCaseEntry.addCoveredIssues(coveredIssuesByTestCaseId.get(testCaseEntity.getKey()));
            }
        }, false);

        // Both null and false skip the result pass.
        if (includeTestResults != null && includeTestResults) {
            addTestResultInfo(report);
        }

        return report;
    }

    private void addTestResultInfo(final TraceabilityReport report) {
        final UserReportDecorator userReportDecorator = new UserReportDecorator(reportDecoratorComponentLocator);
        final HashMultimap<Integer, String> issuesByTestResultId = extendedReportFilter.getIssuesByTestResultId();

        // Results for all test cases are loaded in one query and grouped by test case key, then
        // matched to the entries already in the report.
        Multimap<String, TestResultEntity> testResultsByTestCaseKey = extendedReportFilter.getTestResultsByTestCaseKey("ID,EXECUTION_DATE,TEST_RESULT_STATUS_ID,USER_KEY,ENVIRONMENT_ID");

        for (TraceabilityReport.TestCaseTraceabilityEntry testCaseTraceabilityEntry: report.testCases) {
            List<TestResultEntity> testResultEntities = getTestResultEntitiesByTestCaseKey(testResultsByTestCaseKey.get(testCaseTraceabilityEntry.key));
            for (TestResultEntity testResultEntity: testResultEntities) {
                // Each add re-sorts this test case's results, so their final order does not depend
                // on the order they arrive in here.
                final TraceabilityReport.TestResultTraceabilityEntry testResultTraceabilityEntry = testCaseTraceabilityEntry.addTestResult(testResultEntity.getTestResultStatus(),
                        testResultEntity.getExecutionDate(),
                        testResultEntity.getUserKey(),
                        userReportDecorator.decorate(testResultEntity.getUserKey()),
                        testResultEntity.getEnvironment());
                final Set<String> impactedIssues = issuesByTestResultId.get(testResultEntity.getID());
                // A new issue decorator is made for each result and initialized with only that
                // result's issue ids, so decorator setup runs once per result.
                IssueReportDecorator testResultIssueReportDecorator = new IssueReportDecorator(reportDecoratorComponentLocator)
                        .init(impactedIssues);
                for (String impactedIssue: impactedIssues) {
                    testResultTraceabilityEntry.addIssue(testResultIssueReportDecorator.createIssueEntry(impactedIssue));
                }
            }
        }
    }

    /**
     * Copies the multimap's collection into a new list, so sorting it does not touch the multimap;
     * when the last-result option is on, the list is cut down to one entry.
     */
    private List<TestResultEntity> getTestResultEntitiesByTestCaseKey(Collection<TestResultEntity> testResultEntities) {
        List<TestResultEntity> testResultEntityList = new ArrayList<>();
        for (TestResultEntity testResultEntity: testResultEntities) {
            testResultEntityList.add(testResultEntity);
        }
        if (filterParameter.getLastTestResult()) {
            testResultEntityList = getOnlyLastTestResult(testResultEntityList);
        }
        return testResultEntityList;
    }

    private List<TestResultEntity> getOnlyLastTestResult(List<TestResultEntity> testResultEntityList) {
        // Same order as the report's own result sort: undated results first, then later dates
        // before earlier ones. With one undated result and two dated ones, the undated result is
        // the one kept.
        Collections.sort(testResultEntityList, new Comparator<TestResultEntity>() {
            @Override
            public int compare(TestResultEntity o1, TestResultEntity o2) {
                if (o1.getExecutionDate() == null) {
                    return -1;
                }
                if (o2.getExecutionDate() == null) {
                    return 1;
                }
                return o1.getExecutionDate().after(o2.getExecutionDate()) ? -1 : 1;
            }
        });
        List<TestResultEntity> newTestResultEntityList = new ArrayList<>();
        // An empty input gives an empty list; otherwise the result holds exactly one element.
        if (testResultEntityList.size() > 0) {
            newTestResultEntityList.add(testResultEntityList.get(0));
        }
        return newTestResultEntityList;
    }
}
