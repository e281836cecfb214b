/*
 * Adds an environment and an effort summary to the StatusSummaryReportDTO fields. PUBLIC_MEMBER
 * access makes JAXB bind both through their public getter and setter pairs; both stay null until
 * set, and neither is marked transient.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultByEnvironmentAndStatusReportDTO extends StatusSummaryReportDTO {

    private EnvironmentReportDTO environment;
    private EffortReportDTO effort;

    public EnvironmentReportDTO getEnvironment() {
        return environment;
    }

    public void setEnvironment(EnvironmentReportDTO environment) {
        this.environment = environment;
    }

    public EffortReportDTO getEffort() {
        return effort;
    }

    public void setEffort(EffortReportDTO effort) {
        this.effort = effort;
    }

}
