/*
 * Builds one matrix row keyed by test case and environment, collecting the last status of each
 * test run. addTestRun puts entries into a set, and getTestRuns returns a fresh sorted copy.
 * equals and hashCode both use the test case key and environment name.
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

    /**
     * A HashSet, so adding an entry equal to one already held, by LastTestRunStatusReportDTO's own
     * equals and hashCode, has no effect.
     */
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
        // A missing environment yields a fresh empty object rather than null, so equals and
        // hashCode can read its name directly.
        return environment != null ? environment : new EnvironmentReportDTO();
    }

    public void setEnvironment(EnvironmentReportDTO environment) {
        this.environment = environment;
    }

    public List<LastTestRunStatusReportDTO> getTestRuns() {
        ArrayList<LastTestRunStatusReportDTO> testRuns = new ArrayList<>(this.testRuns);
        testRuns.sort(Comparator.comparing(o -> o.getTestRun().getKey()));
        // List.sort is stable, so this second pass orders by date while keeping key order among
        // equal dates; a null date counts as an empty string and sorts first.
        testRuns.sort(Comparator.comparing(o -> o.getDate() == null ? "" : o.getDate()));
        return testRuns;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TestResultMatrixByTestRunDTO that = (TestResultMatrixByTestRunDTO) o;
        // Equal when test case key and environment name both match; no environment matches only
        // no environment. A null key on this side throws.
        return getTestCase().getKey().equals(that.getTestCase().getKey()) &&
                Objects.equals(getEnvironment().getName(), that.getEnvironment().getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTestCase().getKey(), getEnvironment().getName());
    }

    public void addTestRun(LastTestRunStatusReportDTO lastTestRunStatus) {
        testRuns.add(lastTestRunStatus);
    }
}
