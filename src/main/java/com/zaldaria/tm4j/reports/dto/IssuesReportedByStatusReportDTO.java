/*
 * Issue count row keyed by status, counting through the quantity inherited from
 * AbstractIssuesReportedDTO, which starts at zero; propOrder lists status then quantity.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = {"status", "quantity"})
public class IssuesReportedByStatusReportDTO extends AbstractIssuesReportedDTO {
    private StatusReportDTO status;

    public StatusReportDTO getStatus() {
        return status;
    }

    public void setStatus(StatusReportDTO status) {
        this.status = status;
    }
}
