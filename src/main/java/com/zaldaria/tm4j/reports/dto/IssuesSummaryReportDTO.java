/*
 * Holds the open and closed issue totals as mutable boxed counters.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Open and closed issue counts; both start at 0 so they can be summed into.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class IssuesSummaryReportDTO {

    /**
     * Callers sum through the getter and setter, so setOpen(getOpen() + 2) takes 0 to 2.
     */
    private Integer open = 0;
    private Integer closed = 0;

    public Integer getOpen() {
        return open;
    }

    public void setOpen(Integer open) {
        // Accepts null, after which any summing through getOpen fails on unboxing.
        this.open = open;
    }

    public Integer getClosed() {
        return closed;
    }

    public void setClosed(Integer closed) {
        this.closed = closed;
    }
}
