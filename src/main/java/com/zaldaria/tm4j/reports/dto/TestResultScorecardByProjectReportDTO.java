/*
 * Builds the scorecard row for one project, identified only by its id. create adds each per-status
 * result row into the inherited effort and into an execution summary created from the full status
 * list. With an empty row list the effort is left untouched and the summary keeps its initial
 * state.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contain the Test Result Scorecard by Project Report result.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultScorecardByProjectReportDTO extends TestResultScorecardByEntityReportDTO {

    private ProjectReportDTO project;

    /**
     * The project object exists from construction so create can set its id without a null check.
     */
    public TestResultScorecardByProjectReportDTO() {
        this.project = new ProjectReportDTO();
    }

    public static TestResultScorecardByProjectReportDTO create(Long projectId,
            List<TestResultByProjectAndStatusReportDTO> resultsByProjectAndStatus, List<StatusReportDTO> allStatuses) {
        TestResultScorecardByProjectReportDTO dto = new TestResultScorecardByProjectReportDTO();
        dto.getProject().setId(projectId);

        ExecutionSummaryReportDTO executionSummaryReportDTO = new ExecutionSummaryReportDTO(allStatuses);

        // Must be attached before the loop, which reaches the summary through the getter on every
        // row.
        dto.setExecutionsSummary(executionSummaryReportDTO);

        resultsByProjectAndStatus.forEach(r -> {
            dto.getEffort().sum(r.getEffort());
            dto.getExecutionsSummary().sum(r);
        });

        return dto;
    }

    public ProjectReportDTO getProject() {
        return project;
    }

    public void setProject(ProjectReportDTO project) {
        this.project = project;
    }
}
