/*
 * Builds a test run matrix for JAXB output. addTestRun appends a column, and addTestCase appends a
 * row and returns it so the caller can add that row's cells with addTestResult. Rows and columns
 * keep insertion order, and a cell is tied to its column only by testRunId, not by position.
 */
package com.briledex.testmanager.service.report;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Test cases against test runs: each test case row holds, per run, the status id of its result in
 * that run. JAXB serialises fields, so field names are the output names.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunMatrixReport {

    @XmlAccessorType(XmlAccessType.FIELD)
    public class TestRunColumn {
        private final Integer id;
        private final String key;
        private final String name;

        public TestRunColumn(Integer id, String key, String name) {
            this.id = id;
            this.key = key;
            this.name = name;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public class TestResultCell {
        private final Integer testRunId;
        private final GenericIdEntry status;

        public TestResultCell(Integer testRunId, Integer statusId) {
            this.testRunId = testRunId;
            // A null status id leaves status null, so the cell carries only its run id.
            this.status = statusId == null ? null : new GenericIdEntry(statusId);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public class TestCaseRow {
        private final String key;
        private final String name;
        private final List<TestResultCell> testResults = new ArrayList<>();

        public TestCaseRow(String key, String name) {
            this.key = key;
            this.name = name;
        }

        /**
         * Cells keep the order in which they are added.
         */
        public void addTestResult(Integer testRunId, Integer statusId) {
            testResults.add(new TestResultCell(testRunId, statusId));
        }
    }

    private final List<TestRunColumn> testRuns = new ArrayList<>();

    private final List<TestCaseRow> testCases = new ArrayList<>();

    public void addTestRun(Integer id, String key, String name) {
        testRuns.add(new TestRunColumn(id, key, name));
    }

    /**
     * Returns the row just stored, so cells added to it afterwards appear in the report.
     */
    public TestCaseRow addTestCase(String key, String name) {
        TestCaseRow row = new TestCaseRow(key, name);
        testCases.add(row);
        return row;
    }
}
