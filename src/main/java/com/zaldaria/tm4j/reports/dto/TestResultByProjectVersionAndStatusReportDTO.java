/*
 * Adds a project version and an effort summary to the StatusSummaryReportDTO fields. PUBLIC_MEMBER
 * access makes JAXB bind both through their public getter and setter pairs, so the version is
 * written under the property name version.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultByProjectVersionAndStatusReportDTO extends StatusSummaryReportDTO {

    private ProjectVersionReportDTO version;
    private EffortReportDTO effort;

    public EffortReportDTO getEffort() {
        return effort;
    }

    public void setEffort(EffortReportDTO effort) {
        this.effort = effort;
    }

    public ProjectVersionReportDTO getVersion() {
        return version;
    }

    public void setVersion(ProjectVersionReportDTO version) {
        this.version = version;
    }

}
