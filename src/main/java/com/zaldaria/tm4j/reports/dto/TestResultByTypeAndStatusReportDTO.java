/*
 * Holds one row of a status summary report grouped by type, adding the type, null until set, to
 * the inherited StatusSummaryReportDTO fields.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultByTypeAndStatusReportDTO extends StatusSummaryReportDTO {

    private TypeReportDTO type;

    public TypeReportDTO getType() {
        return type;
    }

    public void setType(TypeReportDTO type) {
        this.type = type;
    }
}
