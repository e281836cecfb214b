/*
 * One row of an issues-by-environment report, pairing an environment with its issue count. The
 * propOrder puts environment before quantity; quantity stays null until set, unlike the rows built
 * on AbstractIssuesReportedDTO.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = {"environment", "quantity"})
public class IssuesReportedByEnvironmentReportDTO {

    private EnvironmentReportDTO environment;
    private Long quantity;

    public EnvironmentReportDTO getEnvironment() {
        return environment;
    }

    public void setEnvironment(EnvironmentReportDTO dto) {
        this.environment = dto;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }
}
