/*
 * Pairs a project with the list of TestCasesCreatedByProjectDTO summaries grouped under it. Unlike
 * in those entries, the project here carries no @XmlTransient, so JAXB writes it through the
 * public getter.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByProjectReportDTO {

    private ProjectReportDTO project;
    private List<TestCasesCreatedByProjectDTO> testCases;

    public ProjectReportDTO getProject() {
        return project;
    }

    public void setProject(ProjectReportDTO project) {
        this.project = project;
    }

    public List<TestCasesCreatedByProjectDTO> getTestCases() {
        return testCases;
    }

    public void setTestCases(List<TestCasesCreatedByProjectDTO> testCases) {
        this.testCases = testCases;
    }

}
