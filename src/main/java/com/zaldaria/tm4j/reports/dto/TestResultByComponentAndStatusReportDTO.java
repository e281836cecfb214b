/*
 * Adds a component and an effort summary to the StatusSummaryReportDTO fields. PUBLIC_MEMBER
 * access, set here explicitly, makes JAXB bind both properties through their public getter and
 * setter pairs, and neither is marked transient.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultByComponentAndStatusReportDTO extends StatusSummaryReportDTO {

    private ComponentReportDTO component;
    private EffortReportDTO effort;

    public EffortReportDTO getEffort() {
        return effort;
    }

    public void setEffort(EffortReportDTO effort) {
        this.effort = effort;
    }

    public ComponentReportDTO getComponent() {
        return component;
    }

    public void setComponent(ComponentReportDTO component) {
        this.component = component;
    }

}
