/*
 * Pairs a label with a count for one entry of the label report; propOrder writes label before
 * quantity, and a null quantity is left out of the output rather than written as zero.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = {"label", "quantity"})
public class TestCasesCreatedByLabelReportDTO {

    private LabelReportDTO label;
    private Long quantity;

    public LabelReportDTO getLabel() {
        return label;
    }

    public void setLabel(LabelReportDTO label) {
        this.label = label;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }
}
