/*
 * Holds effort figures for a set of test runs in a form marshalled by JAXB through its fields:
 * overall estimated and actual totals with a variance string, one entry per tester, and a list of
 * actual effort over time. Builders fill it by calling addStatusEntry and addTesterEntry for each
 * item and setTotal once.
 */
package com.briledex.testmanager.service.report;

import com.zaldaria.tm4j.reports.utils.ReportUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunEffortReport {

    /**
     * Per-user estimated and actual effort, serialised field by field.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public class TesterEntry {
        private final String userKey;
        private final Long estimated;
        private final Long actual;

        public TesterEntry(String userKey, Long estimated, Long actual) {
            this.userKey = userKey;
            this.estimated = estimated;
            this.actual = actual;
        }
    }

    /**
     * One point in the over-time series; the date is kept as a string already formatted by
     * ReportUtil.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public class OverTimeEntry {
        private final String date;
        private final Long actual;

        public OverTimeEntry(String date, Long actual) {
            this.date = date;
            this.actual = actual;
        }
    }

    private Long estimated;
    private Long actual;
    private String variance;
    private final List<TesterEntry> testers = new ArrayList<TesterEntry>();
    private final List<OverTimeEntry> overTime = new ArrayList<OverTimeEntry>();

    /**
     * Appends one point per call; points for the same date are not merged here.
     */
    public void addStatusEntry(Date date, Long actual) {
        overTime.add(new OverTimeEntry(ReportUtil.formatDate(date), actual));
    }

    public void addTesterEntry(String userKey, Long estimated, Long actual) {
        testers.add(new TesterEntry(userKey, estimated, actual));
    }

    /**
     * Stores both totals and derives variance from them through ReportUtil.getPercentage(actual,
     * estimated), formatted by ReportUtil.fixed.
     */
    public void setTotal(Long estimated, Long actual) {
        this.estimated = estimated;
        this.actual = actual;
        this.variance = ReportUtil.fixed(ReportUtil.getPercentage(actual, estimated));
    }
}
