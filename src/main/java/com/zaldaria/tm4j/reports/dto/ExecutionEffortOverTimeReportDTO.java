/*
 * Pairs a date label with the actual effort recorded for it, as one point of an effort series.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ExecutionEffortOverTimeReportDTO {

    /**
     * Kept as a preformatted string; no parsing happens here.
     */
    private String date;
    /**
     * Boxed Long, null until set rather than zero.
     */
    private Long actual;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Long getActual() {
        return actual;
    }

    public void setActual(Long actual) {
        this.actual = actual;
    }
}
