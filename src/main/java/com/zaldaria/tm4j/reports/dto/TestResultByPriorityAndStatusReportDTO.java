/*
 * Adds a single priority to the StatusSummaryReportDTO fields, with no effort summary;
 * PUBLIC_MEMBER access makes JAXB bind it through getPriority and setPriority.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultByPriorityAndStatusReportDTO extends StatusSummaryReportDTO {

    private PriorityDTO priority;

    public PriorityDTO getPriority() {
        return priority;
    }

    public void setPriority(PriorityDTO priority) {
        this.priority = priority;
    }

}
