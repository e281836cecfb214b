/*
 * Counts executions for one date, building a running total by adding partial counts.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ExecutionsByDateReportDTO {

    private String date;
    /**
     * Starts at 0 so sumCount can add to it without a null check.
     */
    private Long count = 0L;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public void sumCount(Long count) {
        // Unboxes both values, so a null argument, or a null stored through setCount, throws
        // NullPointerException; adding 3 then 4 from 0 gives 7.
        this.count += count;
    }
}
