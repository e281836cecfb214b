/*
 * Builds the scorecard for one environment, named by a plain string, from its per-status result
 * rows, adding up effort and status counts as the other scorecard builders do.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultScorecardByEnvironmentReportDTO extends TestResultScorecardByEntityReportDTO {

    private EnvironmentReportDTO environment = new EnvironmentReportDTO();

    public EnvironmentReportDTO getEnvironment() {
        return environment;
    }

    public void setEnvironment(EnvironmentReportDTO environment) {
        this.environment = environment;
    }

    public static TestResultScorecardByEnvironmentReportDTO create(
            String environmentName,
            List<TestResultByEnvironmentAndStatusReportDTO> resultsByEnvironmentAndStatus,
            List<StatusReportDTO> allStatuses
    ) {
        TestResultScorecardByEnvironmentReportDTO dto = new TestResultScorecardByEnvironmentReportDTO();
        // Writes the name into the empty environment object the field starts with, so no new
        // EnvironmentReportDTO is created.
        dto.getEnvironment().setName(environmentName);

        ExecutionSummaryReportDTO executionSummaryReportDTO = new ExecutionSummaryReportDTO(allStatuses);
        // Must precede the loop: the inherited summary starts null and the loop reads it back.
        dto.setExecutionsSummary(executionSummaryReportDTO);

        resultsByEnvironmentAndStatus.forEach(r -> {
            dto.getEffort().sum(r.getEffort());
            dto.getExecutionsSummary().sum(r);
        });

        return dto;
    }
}
