/*
 * Pairs a priority with a count for one entry of the priority report; propOrder writes priority
 * before quantity, and a null quantity is left out of the output rather than written as zero.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = {"priority", "quantity"})
public class TestCasesCreatedByPriorityReportDTO {

    private PriorityDTO priority;
    private Long quantity;

    public PriorityDTO getPriority() {
        return priority;
    }

    public void setPriority(PriorityDTO priority) {
        this.priority = priority;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }
}
