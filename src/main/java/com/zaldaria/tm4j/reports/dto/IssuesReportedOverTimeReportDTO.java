/*
 * One point of an issues series over time: a date label and the number of issues for it.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class IssuesReportedOverTimeReportDTO {

    /**
     * A preformatted string; no date parsing happens here.
     */
    private String date;
    /**
     * Boxed Integer, null until set.
     */
    private Integer quantity;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }
}
