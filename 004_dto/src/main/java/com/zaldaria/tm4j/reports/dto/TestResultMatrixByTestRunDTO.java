/*
 * One row of a result matrix, identified by a test case and an environment, collecting the test
 * run results for that pair. Results added through addTestRun go into a hash set, so a second
 * result for the same run on the same day is dropped and the first is kept. getTestRuns returns a
 * sorted copy. Rows are equal by test case key and environment name, which lets them be grouped in
 * hash collections.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultMatrixByTestRunDTO {
    private TestCaseReportDTO testCase;
    private EnvironmentReportDTO environment;
    private final Set<LastTestRunStatusReportDTO> testRuns = new HashSet<>();



    public TestResultMatrixByTestRunDTO(TestCaseReportDTO testCase, EnvironmentReportDTO environment) {
        this.testCase = testCase;
        this.environment = environment;
    }

    public TestCaseReportDTO getTestCase() {
        return testCase;
    }

    public void setTestCase(TestCaseReportDTO testCase) {
        this.testCase = testCase;
    }

    public EnvironmentReportDTO getEnvironment() {
        // A missing environment is replaced by a new empty one that is not stored, so equals and
        // hashCode can still call getName.
        return environment != null ? environment : new EnvironmentReportDTO();
    }

    public void setEnvironment(EnvironmentReportDTO environment) {
        this.environment = environment;
    }

    public List<LastTestRunStatusReportDTO> getTestRuns() {
        // Sorting works on a copy, so callers cannot change the set through the returned list.
        final ArrayList<LastTestRunStatusReportDTO> testRuns = new ArrayList<>(this.testRuns);
        // Stable sorts: ordered by date, equal dates keep test run key order
        testRuns.sort(Comparator.comparing(o -> o.getTestRun().getKey()));
        // Dates are compared as strings, which follows time order for timestamps of the same
        // fixed-width form.
        testRuns.sort(Comparator.comparing(o -> o.getDate()));
        return testRuns;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TestResultMatrixByTestRunDTO that = (TestResultMatrixByTestRunDTO) o;
        return this.getTestCase().getKey().equals(that.getTestCase().getKey()) &&
                this.getEnvironment().getName().equals(that.getEnvironment().getName());
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal rows land in the same bucket.
        return Objects.hash(getTestCase().getKey(), getEnvironment().getName());
    }



    public void addTestRun(LastTestRunStatusReportDTO lastTestRunStatus) {
        // The set hashes the result through its parsed date, so the date must be valid at the
        // moment of insertion.
        testRuns.add(lastTestRunStatus);
    }
}
