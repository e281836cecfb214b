/*
 * Adds a project to the StatusSummaryReportDTO fields; @XmlTransient on getProject drops that
 * property from JAXB output, leaving it for Java callers only.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByProjectDTO extends StatusSummaryReportDTO {

    private ProjectReportDTO project;

    @XmlTransient
    public ProjectReportDTO getProject() {
        return project;
    }

    public void setProject(ProjectReportDTO project) {
        this.project = project;
    }

}
