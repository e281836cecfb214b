/*
 * Adds a single label to the StatusSummaryReportDTO fields, with no effort summary; PUBLIC_MEMBER
 * access makes JAXB bind it through getLabel and setLabel.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultByLabelAndStatusReportDTO extends StatusSummaryReportDTO {

    private LabelReportDTO label;

    public LabelReportDTO getLabel() {
        return label;
    }

    public void setLabel(LabelReportDTO label) {
        this.label = label;
    }

}
