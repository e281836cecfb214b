/*
 * Issue count row keyed by priority, counting through the quantity inherited from
 * AbstractIssuesReportedDTO, with propOrder listing priority then quantity.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = {"priority", "quantity"})
public class IssuesReportedByPriorityReportDTO extends AbstractIssuesReportedDTO {

    private PriorityDTO priority;

    public PriorityDTO getPriority() {
        return priority;
    }

    public void setPriority(PriorityDTO priority) {
        this.priority = priority;
    }
}
