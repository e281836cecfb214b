/*
 * Holds the traceability report that JAXB writes field by field. It has two parts: covered issues,
 * each with the test runs linked to it, and test cases, each with the issue keys it covers and
 * optionally its test results, each result carrying the issues tied to it. The top-level lists are
 * filled only through addCoveredIssue and addTestCase, which return the new entry for the caller
 * to fill further. A test case's results re-sort themselves each time one is added.
 */
package com.briledex.testmanager.service.report;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(value = XmlAccessType.FIELD)
class TraceabilityReport {

    class TestResultTraceabilityEntry extends TestResultEntry {

        private final List<GenericIssueEntry> issues;

        public TestResultTraceabilityEntry(OptionValueEntity executionResult, Date executionDate,
                                           String userKey, String userName, OptionValueEntity environment) {
            // All other inherited constructor arguments are null, so this entry carries only
            // status, date, user key and name, and environment.
            super(null, null, null,
                    null, executionResult, executionDate, null, null,
                    userKey, userName, environment, null, null);
            this.issues = new ArrayList<>();
        }

        void addIssue(GenericIssueEntry issueEntry) {
            issues.add(issueEntry);
        }
    }

    @XmlAccessorType(value = XmlAccessType.FIELD)
    class TestCaseTraceabilityEntry extends TestCaseEntry {

        private final List<String> coveredIssues;
        private final List<TestResultTraceabilityEntry> testResults;

        TestCaseTraceabilityEntry(int id, String key, String name, Integer status) {
            // Only id, key, name and status reach the parent constructor, and the remaining
            // arguments are null.
            super(id, key, name, null, status, null, null, null, null, null, null, null);
            this.coveredIssues = new ArrayList<>();
            this.testResults = new ArrayList<>();
        }

        /**
         * Appends every key in the set, so an empty set adds nothing.
         */
        void addCoveredIssues(Set<String> issueKeys) {
            coveredIssues.addAll(issueKeys);
        }


        TestResultTraceabilityEntry addTestResult(OptionValueEntity executionResult, Date executionDate,
                                           String userKey, String userName, OptionValueEntity environment) {
            TestResultTraceabilityEntry testResult = new TestResultTraceabilityEntry(executionResult, executionDate,
                    userKey, userName, environment);
            testResults.add(testResult);
            // newest execution first
            Collections.sort(testResults, new Comparator<TestResultTraceabilityEntry>() {
                @Override
                public int compare(TestResultTraceabilityEntry o1, TestResultTraceabilityEntry o2) {
                    // An entry without an execution date is placed ahead of the other, so undated
                    // results end up at the front.
                    if (o1.originalExecutionDate == null) {
                        return -1;
                    }
                    if (o2.originalExecutionDate == null) {
                        return 1;
                    }
                    // A later date sorts before an earlier one; two equal dates return 1 rather
                    // than 0.
                    return o1.originalExecutionDate.after(o2.originalExecutionDate) ? -1 : 1;
                }
            });
            return testResult;
        }
    }

    @XmlAccessorType(value = XmlAccessType.FIELD)
    class TestRunTraceabilityEntry {
        private final String key;
        private final String name;

        TestRunTraceabilityEntry(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    /**
     * Built from an existing GenericIssueEntry through the parent constructor, with a list of the
     * test runs that reference the issue.
     */
    class IssueTraceabilityEntry extends GenericIssueEntry {

        private final List<TestRunTraceabilityEntry> testRuns;

        IssueTraceabilityEntry(GenericIssueEntry genericIssueEntry) {
            super(genericIssueEntry);
            testRuns = new ArrayList<>();
        }

        void addTestRun(String testRunKey, String testRunName) {
            testRuns.add(new TestRunTraceabilityEntry(testRunKey, testRunName));
        }

    }

    /**
     * Declared as GenericIssueEntry, but addCoveredIssue fills it with IssueTraceabilityEntry
     * objects, so each issue also carries its test runs.
     */
    List<GenericIssueEntry> coveredIssues;
    List<TestCaseTraceabilityEntry> testCases;

    TraceabilityReport() {
        coveredIssues = new ArrayList<>();
        testCases = new ArrayList<>();
    }

    /**
     * Appends in call order and does not check for a repeated key.
     */
    TestCaseTraceabilityEntry addTestCase(int id, String key, String name, Integer status) {
        TestCaseTraceabilityEntry newTestCase = new TestCaseTraceabilityEntry(id, key, name, status);
        testCases.add(newTestCase);
        return newTestCase;
    }

    IssueTraceabilityEntry addCoveredIssue(GenericIssueEntry genericIssueEntry) {
        IssueTraceabilityEntry newCoveredIssue = new IssueTraceabilityEntry(genericIssueEntry);
        coveredIssues.add(newCoveredIssue);
        return newCoveredIssue;
    }
}
