/*
 * Groups test results for one project, identified only by its id. createForProject sets the id on
 * the default project object, then appends one StatusSummaryReportDTO per per-status row.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultsByProjectReportDTO {

    private ProjectReportDTO project;
    private List<StatusSummaryReportDTO> results;

    /**
     * Both defaults exist so the factory can set the id and append without null checks.
     */
    public TestResultsByProjectReportDTO() {
        this.project = new ProjectReportDTO();
        this.results = new ArrayList<>();
    }

    public List<StatusSummaryReportDTO> getResults() {
        return results;
    }

    public void setResults(List<StatusSummaryReportDTO> results) {
        this.results = results;
    }

    public ProjectReportDTO getProject() {
        return project;
    }

    public void setProject(ProjectReportDTO project) {
        this.project = project;
    }

    public static TestResultsByProjectReportDTO createForProject(Long projectId,
            List<TestResultByProjectAndStatusReportDTO> testResultByProjectAndStatusReportDTOS) {
        TestResultsByProjectReportDTO dto = new TestResultsByProjectReportDTO();
        dto.getProject().setId(projectId);
        // Rows are converted one for one, in list order; an empty list leaves results empty.
        testResultByProjectAndStatusReportDTOS.forEach(envByStatus ->
                dto.getResults().add(StatusSummaryReportDTO.createFor(envByStatus))
        );
        return dto;
    }
}
