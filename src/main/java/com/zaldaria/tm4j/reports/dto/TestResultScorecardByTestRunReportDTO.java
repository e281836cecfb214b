/*
 * Builds the scorecard row for one test run. create stores the given run, then adds each
 * per-status result row into the inherited effort and into an execution summary seeded with all
 * statuses.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestResultScorecardByTestRunReportDTO extends TestResultScorecardByEntityReportDTO {

    /**
     * This default instance only remains on objects not built by create, since create replaces it
     * with its argument.
     */
    private TestRunReportDTO testRun = new TestRunReportDTO();

    public TestRunReportDTO getTestRun() {
        return testRun;
    }

    public void setTestRun(TestRunReportDTO testRun) {
        this.testRun = testRun;
    }

    public static TestResultScorecardByTestRunReportDTO create(TestRunReportDTO testRun,
            List<TestResultByTestRunAndStatusReportDTO> resultsByTestRunAndStatus, List<StatusReportDTO> allStatuses) {
        TestResultScorecardByTestRunReportDTO dto = new TestResultScorecardByTestRunReportDTO();
        dto.setTestRun(testRun);

        ExecutionSummaryReportDTO executionSummaryReportDTO = new ExecutionSummaryReportDTO(allStatuses);

        // Set before the loop, which sums each row into it.
        dto.setExecutionsSummary(executionSummaryReportDTO);

        resultsByTestRunAndStatus.forEach(r -> {
            dto.getEffort().sum(r.getEffort());
            dto.getExecutionsSummary().sum(r);
        });
        return dto;
    }
}
