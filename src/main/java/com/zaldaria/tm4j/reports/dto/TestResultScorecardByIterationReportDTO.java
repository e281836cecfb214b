/*
 * Builds the scorecard row for one iteration, identified only by its name. create names the row's
 * iteration and attaches an execution summary built from the full status list. It then adds each
 * per-status result row into the inherited effort and into that summary. With an empty row list
 * the effort is left untouched and the summary keeps its initial state.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestResultScorecardByIterationReportDTO  extends TestResultScorecardByEntityReportDTO {

    /**
     * Created eagerly so create can call setName on it directly; setting it to null would make
     * that call throw.
     */
    private IterationReportDTO iteration = new IterationReportDTO();

    public IterationReportDTO getIteration() {
        return iteration;
    }

    public void setIteration(IterationReportDTO iteration) {
        this.iteration = iteration;
    }

    public static TestResultScorecardByIterationReportDTO create(
            String iterationName,
            List<TestResultByIterationAndStatusReportDTO> resultsByIterationAndStatus,
            List<StatusReportDTO> allStatuses) {
        TestResultScorecardByIterationReportDTO dto = new TestResultScorecardByIterationReportDTO();
        dto.getIteration().setName(iterationName);

        ExecutionSummaryReportDTO executionSummaryReportDTO = new ExecutionSummaryReportDTO(allStatuses);

        // Attached before the loop because each step of the loop sums into it through
        // getExecutionsSummary.
        dto.setExecutionsSummary(executionSummaryReportDTO);

        resultsByIterationAndStatus.forEach(r -> {
            dto.getEffort().sum(r.getEffort());
            dto.getExecutionsSummary().sum(r);
        });

        return dto;
    }
}
