/*
 * The JAXB root of a detailed execution report. It is a tree of test runs, each holding its test
 * results, and each result holding its test script step results. Test cases and plans sit in
 * ID-keyed maps beside that tree, so a result points to its test case by a GenericIdEntry instead
 * of repeating case details. Callers add runs with createTestRunEntry, then add results and steps
 * through the returned objects, and register cases and plans with the addIndexed methods. Every
 * class uses field access, so private fields are serialized too.
 */
package com.briledex.testmanager.service.report;

import com.zaldaria.tm4j.reports.utils.ReportUtil;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunDetailedExecutionReport {

    /**
     * One step of a test script within a result, flattened for output, with the status reduced to
     * its key, name and colour.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    private class SimpleTestScriptResultEntry {
        private final Integer index;
        private final String type;
        private final String description;
        private final String testData;
        private final String expectedResult;
        private final String comment;
        private final List<GenericIssueEntry> issues;
        private final ArrayList<AttachmentEntry> attachments;
        private final String statusI18n;
        private final String statusName;
        private final String statusColor;

        public SimpleTestScriptResultEntry(Integer index, String type, String description, String testData, String expectedResult,
                                           String comment, OptionValueEntity status, List<GenericIssueEntry>
                                                   issues, ArrayList<AttachmentEntry> attachments) {
            this.index = index;
            this.type = type;
            this.description = description;
            this.testData = testData;
            this.expectedResult = expectedResult;
            this.comment = comment;
            // status must be non-null, or this constructor throws NullPointerException.
            this.statusI18n = status.getI18nKey();
            this.statusName = status.getName();
            this.statusColor = status.getColor();
            this.issues = issues;
            this.attachments = attachments;
        }
    }

    /**
     * A test run entry that also collects its results; the base fields go to TestRunEntry.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    class TestRunEntryWithResults extends TestRunEntry {
        /**
         * Results are kept in the order addTestResultEntry is called.
         */
        ArrayList<SimpleTestResultEntry> testResults = new ArrayList<>();

        public TestRunEntryWithResults(String key, String name, String description, int statusId, String versionName,
                                       Integer iterationId, Date plannedStartDate, Date plannedEndDate) {
            super(key, name, description, statusId, versionName, iterationId, plannedStartDate, plannedEndDate);
        }

        public SimpleTestResultEntry addTestResultEntry(int testCaseId, OptionValueEntity status, Date executionDate,
                                                        Long estimatedTime, Long executionTime, String userKey,
                                                        OptionValueEntity environment, List<GenericIssueEntry> issueEntries,
                                                        ArrayList<AttachmentEntry> attachments, boolean automated) {
            // The test case is wrapped only as an ID, to be resolved through indexedTestCases. The
            // user key is always wrapped, even when null, so user is never a null object here.
            SimpleTestResultEntry testResultEntry = new SimpleTestResultEntry(new GenericIdEntry(testCaseId), status, executionDate,
                    estimatedTime, executionTime, new GenericKeyEntry(userKey), environment, issueEntries, attachments, automated);
            testResults.add(testResultEntry);
            // The new entry is returned so the caller can attach step results through
            // addTestScriptResult.
            return testResultEntry;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    class SimpleTestResultEntry {
        private final GenericIdEntry testCase;
        private final String executionDate;
        private final Long estimatedTime;
        private final Long executionTime;
        private final GenericKeyEntry user;
        private final String environment;
        private final List<GenericIssueEntry> issues;
        private final ArrayList<AttachmentEntry> attachments;
        /**
         * Starts empty and grows in the order addTestScriptResult is called.
         */
        private final ArrayList<SimpleTestScriptResultEntry> testScriptResults = new ArrayList<>();
        private final boolean automated;
        private final String statusI18n;
        private final String statusName;
        private final String statusColor;

        public SimpleTestResultEntry(GenericIdEntry testCase, OptionValueEntity status, Date executionDate,
                                     Long estimatedTime, Long executionTime, GenericKeyEntry user, OptionValueEntity environment,
                                     List<GenericIssueEntry> issues, ArrayList<AttachmentEntry> attachments, boolean automated) {
            this.testCase = testCase;
            // status must be non-null, since its key, name and colour are read directly.
            this.statusI18n = status.getI18nKey();
            this.statusName = status.getName();
            this.statusColor = status.getColor();
            this.executionDate = ReportUtil.formatDate(executionDate);
            this.estimatedTime = estimatedTime;
            this.executionTime = executionTime;
            this.user = user;
            // Only the environment name is stored, or null when none is given.
            this.environment = environment != null ? environment.getName() : null;
            this.issues = issues;
            this.attachments = attachments;
            this.automated = automated;
        }

        public void addTestScriptResult(Integer index, String name, String description, String testData, String expectedResult,
                                        String comment, OptionValueEntity status, List<GenericIssueEntry> issues,
                                        ArrayList<AttachmentEntry> attachments) {
            SimpleTestScriptResultEntry testScriptResultEntry = new SimpleTestScriptResultEntry(index, name, description,
                    testData, expectedResult, comment, status, issues, attachments);
            // Steps are appended as given; their order is not checked against index.
            testScriptResults.add(testScriptResultEntry);
        }
    }

    /**
     * The shared copy of a test case's details, stored once in indexedTestCases and referenced
     * from results by ID.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    private class SimpleTestCaseEntry {
        private final int id;
        private final String key;
        private final String name;
        private final String objective;
        private final String precondition;
        /**
         * The issues the test case covers, as passed to addIndexedTestCase.
         */
        private final List<GenericIssueEntry> coverage;

        public SimpleTestCaseEntry(int id, String key, String name, String objective, String precondition,
                                   List<GenericIssueEntry> coverage) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.objective = objective;
            this.precondition = precondition;
            this.coverage = coverage;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    private class SimpleTestPlanEntry {
        /**
         * id is a double, so the int passed to addIndexedTestPlan is widened when stored.
         */
        private final double id;
        private final String key;
        private final String name;
        private final String objective;
        /**
         * The plan status is kept only as an ID wrapper.
         */
        private final GenericIdEntry status;

        public SimpleTestPlanEntry(double id, String key, String name, String objective, GenericIdEntry status) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.objective = objective;
            this.status = status;
        }
    }

    // Report
    // testRuns
    private final List<TestRunEntryWithResults> testRuns = new ArrayList<>();

    // side-mapping to avoid repeating information
    private final HashMap<Integer, SimpleTestCaseEntry> indexedTestCases = new HashMap<>();
    /**
     * Keyed by test plan ID, from addIndexedTestPlan.
     */
    private final HashMap<Integer, SimpleTestPlanEntry> indexedTestPlans = new HashMap<>();

    // -- Public

    public TestRunEntryWithResults createTestRunEntry(String key, String name, String description, Date plannedStartDate, Date plannedEndDate,
                                                      int statusId, String versionName, Integer iterationId) {
        TestRunEntryWithResults testRunEntryWithResults = new TestRunEntryWithResults(key, name, description, statusId, versionName,
                iterationId, plannedStartDate, plannedEndDate);
        // Runs are serialized in creation order.
        testRuns.add(testRunEntryWithResults);
        return testRunEntryWithResults;
    }

    public void addIndexedTestPlan(int id, String key, String name, String objective, int statusId) {
        // statusId is wrapped in a GenericIdEntry, and the int id is widened to the entry's double
        // field.
        SimpleTestPlanEntry testPlanEntry = new SimpleTestPlanEntry(id, key, name, objective, new GenericIdEntry(statusId));
        // put replaces any earlier plan with the same ID, so the last registration wins.
        indexedTestPlans.put(id, testPlanEntry);
    }

    public void addIndexedTestCase(int id, String key, String name, String objective, String precondition,
                                   List<GenericIssueEntry> issueEntries) {
        SimpleTestCaseEntry testCaseEntry = new SimpleTestCaseEntry(id, key, name, objective, precondition, issueEntries);
        // As with plans, registering the same test case ID twice keeps only the later entry.
        indexedTestCases.put(id, testCaseEntry);
    }
}
