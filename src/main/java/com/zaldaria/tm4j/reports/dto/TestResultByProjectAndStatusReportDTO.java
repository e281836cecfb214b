/*
 * Adds a project and an effort summary to the StatusSummaryReportDTO fields. PUBLIC_MEMBER access
 * makes JAXB bind both through their public getter and setter pairs, and unlike in
 * TestCasesCreatedByProjectDTO the project is not transient.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultByProjectAndStatusReportDTO extends StatusSummaryReportDTO {

    private ProjectReportDTO project;
    private EffortReportDTO effort;

    public EffortReportDTO getEffort() {
        return effort;
    }

    public void setEffort(EffortReportDTO effort) {
        this.effort = effort;
    }

    public ProjectReportDTO getProject() {
        return project;
    }

    public void setProject(ProjectReportDTO project) {
        this.project = project;
    }

}
