/*
 * Holds one point of the created-over-time series: a day and its count. The day is kept as a
 * LocalDate but is bound only as text through getDate, since getLocalDate is transient.
 */
package com.zaldaria.tm4j.reports.dto;

import java.time.LocalDate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestCasesCreatedOverTimeReportDTO {

    private LocalDate localDate;

    private Integer count;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * The day as yyyy-MM-dd.
     */
    @XmlElement
    public String getDate() {
        // A null day yields null, so the element is omitted rather than written as the text null.
        return localDate == null ? null : localDate.toString();
    }

    public void setDate(LocalDate date) {
        this.localDate = date;
    }

    @XmlTransient
    public LocalDate getLocalDate() {
        return localDate;
    }
}
