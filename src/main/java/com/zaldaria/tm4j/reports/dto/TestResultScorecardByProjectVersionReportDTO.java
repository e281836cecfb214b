/*
 * Builds the scorecard row for one project version by summing per-status result rows into the
 * inherited effort and into an execution summary seeded with all statuses. The version's id and
 * name are copied into the row's own version object, so the caller's object is not held by the
 * row.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestResultScorecardByProjectVersionReportDTO extends TestResultScorecardByEntityReportDTO {

    private ProjectVersionReportDTO version = new ProjectVersionReportDTO();

    public ProjectVersionReportDTO getVersion() {
        return version;
    }

    public void setVersion(ProjectVersionReportDTO version) {
        this.version = version;
    }

    public static TestResultScorecardByProjectVersionReportDTO create(
            ProjectVersionReportDTO projectVersion,
            List<TestResultByProjectVersionAndStatusReportDTO> resultsByProjectVersionAndStatus,
            List<StatusReportDTO> allStatuses) {
        TestResultScorecardByProjectVersionReportDTO dto = new TestResultScorecardByProjectVersionReportDTO();
        // A null projectVersion throws here, before any summing starts.
        dto.getVersion().setId(projectVersion.getId());
        dto.getVersion().setName(projectVersion.getName());

        ExecutionSummaryReportDTO executionSummaryReportDTO = new ExecutionSummaryReportDTO(allStatuses);

        // Set before the loop, which adds each row through getExecutionsSummary.
        dto.setExecutionsSummary(executionSummaryReportDTO);

        resultsByProjectVersionAndStatus.forEach(r -> {
            dto.getEffort().sum(r.getEffort());
            dto.getExecutionsSummary().sum(r);
        });
        return dto;
    }
}
