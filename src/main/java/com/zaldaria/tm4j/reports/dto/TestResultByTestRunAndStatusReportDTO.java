/*
 * Holds one test run's row in a status summary report, adding the run and its effort to the
 * inherited StatusSummaryReportDTO fields; both start null.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestResultByTestRunAndStatusReportDTO extends StatusSummaryReportDTO {

    private TestRunReportDTO testRun;

    private EffortReportDTO effort;

    public TestRunReportDTO getTestRun() {
        return testRun;
    }

    public void setTestRun(TestRunReportDTO testRun) {
        this.testRun = testRun;
    }

    public EffortReportDTO getEffort() {
        return effort;
    }

    public void setEffort(EffortReportDTO effort) {
        this.effort = effort;
    }
}
