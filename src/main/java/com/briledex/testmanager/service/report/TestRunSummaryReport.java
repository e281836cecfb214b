/*
 * Holds the data of the summary report for JAXB field serialisation: counts and percentages per
 * status, completed and remaining totals with percentages, and completed and remaining counts per
 * tester. Status entries with the same name merge by adding both their counts and their
 * percentages.
 */
package com.briledex.testmanager.service.report;

import com.zaldaria.tm4j.reports.utils.ReportUtil;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunSummaryReport {

    /**
     * userKey is null for the group of results without a tester.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public class TesterEntry {

        public TesterEntry(String userKey, int completed, int remaining) {
            this.userKey = userKey;
            this.completed = completed;
            this.remaining = remaining;
        }

        private final String userKey;

        private final int completed;

        private final int remaining;

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public class TotalCount {

        public TotalCount(GenericCountEntry completed, GenericCountEntry remaining) {
            this.completed = completed;
            this.remaining = remaining;
        }

        private final GenericCountEntry completed;

        private final GenericCountEntry remaining;

    }

    private final List<GenericCountEntry> statuses = new ArrayList<>();

    /**
     * Null until setTotal runs.
     */
    private TotalCount total;

    private final List<TesterEntry> testers = new ArrayList<>();

    /**
     * Percentage is count against totalCount, computed by ReportUtil.getPercentage and stored as
     * the string from ReportUtil.fixed.
     */
    public void addStatusEntry(OptionValueEntity status, int count, int totalCount) {
        GenericCountEntry newEntry = new GenericCountEntry(count,
                ReportUtil.fixed(ReportUtil.getPercentage(count, totalCount)));
        newEntry.setName(status.getName());
        newEntry.setI18n(status.getI18nKey());
        newEntry.setColor(status.getColor());

        GenericCountEntry statusEntry = findEntryFor(status.getName());
        if (statusEntry != null) {
            groupStatuses(statusEntry, newEntry);
        } else {
            statuses.add(newEntry);
        }
    }

    /**
     * Parses both stored percentage strings, adds them and formats again, so any rounding fixed
     * applied to each part carries into the merged value.
     */
    private void groupStatuses(GenericCountEntry statusEntry, GenericCountEntry newEntry) {
        statusEntry.setCount(statusEntry.getCount() + newEntry.getCount());
        Float percentage = Float.parseFloat(statusEntry.getPercentage()) +
                Float.parseFloat(newEntry.getPercentage());
        statusEntry.setPercentage(ReportUtil.fixed(percentage));
    }

    private GenericCountEntry findEntryFor(String name) {
        for (GenericCountEntry statusEntry : statuses) {
            if (statusEntry.getName().equals(name)) {
                return statusEntry;
            }
        }

        return null;
    }

    /**
     * The base is completed plus remaining: completed 7 and remaining 3 give percentages of 7 and
     * 3 out of 10.
     */
    public void setTotal(int completed, int remaining) {
        int totalCount = completed + remaining;
        total = new TotalCount(new GenericCountEntry(completed,
                ReportUtil.fixed(ReportUtil.getPercentage(completed, totalCount))),
                new GenericCountEntry(remaining, ReportUtil.fixed(ReportUtil.getPercentage(remaining, totalCount))));
    }

    public void addTesterEntry(String userKey, int completed, int remaining) {
        testers.add(new TesterEntry(userKey, completed, remaining));
    }

}
