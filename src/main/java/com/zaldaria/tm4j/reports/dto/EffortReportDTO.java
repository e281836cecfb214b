/*
 * Holds estimated and actual effort, both starting at zero, and derives remaining effort and a
 * percentage from them; sum folds another instance into this one to build totals.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An object representing an estimated, actual and remaining effort
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class EffortReportDTO {
    private Long estimated = 0L;
    private Long actual = 0L;

    public Long getEstimated() {
        return estimated;
    }

    public void setEstimated(Long estimated) {
        this.estimated = estimated;
    }

    public Long getActual() {
        return actual;
    }

    public void setActual(Long actual) {
        this.actual = actual;
    }

    /**
     * Clamped at zero: estimated 10 and actual 15 give 0 rather than -5.
     */
    public Long getRemaining() {
        long value = estimated - actual;
        return value < 0 ? 0 : value;
    }

    /**
     * Null when nothing was estimated; otherwise remaining as a percentage of estimated, so 10 and
     * 4 give remaining 6 and 60.0.
     */
    public Double getVariation() {
        if (this.estimated == 0) {
            return null;
        }
        return ReportDTOUtils.percentage(estimated, getRemaining());
    }

    public void sum(EffortReportDTO effort) {
        this.estimated += effort.getEstimated();
        this.actual += effort.getActual();
    }
}
