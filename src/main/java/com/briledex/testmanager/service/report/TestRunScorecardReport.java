/*
 * Holds scorecard data for JAXB output: a list of entries, each with effort (estimated, actual,
 * variance) and test-case counts with per-status rows, plus a total built from them. Callers add
 * an entry with addScorecardEntry, set its effort and test cases, add status rows through
 * addStatusEntry, and only then call calculateTotals. Every addStatusEntry call records its status
 * in the report-wide statusesByName map, which calculateTotals walks to build the total's status
 * rows in first-seen order. The entry classes are inner, not static, so addStatusEntry can reach
 * that map.
 */
package com.briledex.testmanager.service.report;

import com.zaldaria.tm4j.reports.utils.ReportUtil;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One scorecard entry per criteria id (component, tester, folder, covered issue or test run) plus
 * a total. JAXB serialises fields, so field names are the output names.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunScorecardReport {

    @XmlAccessorType(XmlAccessType.FIELD)
    public class EffortEntry {
        private final Long estimated;
        private final Long actual;
        /**
         * Kept as the formatted string from ReportUtil.fixed, not as a number.
         */
        private final String variance;

        public EffortEntry(Long estimated, Long actual) {
            this.estimated = estimated;
            this.actual = actual;
            // Same variance as the effort report: actual as a share of estimated.
            this.variance = ReportUtil.fixed(ReportUtil.getPercentage(actual, estimated));
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public class TestCaseEntry {
        private final int total;
        private final int completed;
        private final int remaining;
        private final int openIssues;
        private final int closedIssues;
        /**
         * Starts empty; filled only through addStatusEntry, one row per distinct status name.
         */
        private final List<GenericCountEntry> statuses = new ArrayList<>();

        public TestCaseEntry(int total, int completed, int remaining, int openIssues, int closedIssues) {
            this.total = total;
            this.completed = completed;
            this.remaining = remaining;
            this.openIssues = openIssues;
            this.closedIssues = closedIssues;
        }

        /**
         * The percentage is taken against totalCount. Statuses sharing a name (statuses of several
         * projects) merge into one row whose percentage is that of the summed count.
         */
        public void addStatusEntry(OptionValueEntity status, int count, int totalCount) {
            // Only the first status object for a name is kept report-wide, so the total's row
            // takes its i18n key and color from that first one.
            statusesByName.putIfAbsent(status.getName(), status);
            // Linear search by name; for example Pass with count 3, then another project's Pass
            // with count 2 and totalCount 10, leaves one row with count 5 whose percentage is
            // recomputed from 5 against 10.
            for (GenericCountEntry entry : statuses) {
                if (entry.getName().equals(status.getName())) {
                    entry.setCount(entry.getCount() + count);
                    entry.setPercentage(ReportUtil.fixed(ReportUtil.getPercentage(entry.getCount(), totalCount)));
                    return;
                }
            }

            // A new name gets its own row, carrying the i18n key and color of this status.
            GenericCountEntry newEntry = new GenericCountEntry(count,
                    ReportUtil.fixed(ReportUtil.getPercentage(count, totalCount)));
            newEntry.setName(status.getName());
            newEntry.setI18n(status.getI18nKey());
            newEntry.setColor(status.getColor());
            statuses.add(newEntry);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public class ScorecardEntry {
        private final Object id;
        private final String name;
        private final String key;
        /**
         * Null until setEffortEntry is called; calculateTotals reads it for every entry, so each
         * entry needs it set first.
         */
        private EffortEntry effort;
        /**
         * Null until setTestCasesEntry is called; calculateTotals reads it for every entry as
         * well.
         */
        private TestCaseEntry testCases;

        public ScorecardEntry(Object id, String name, String key) {
            this.id = id;
            this.name = name;
            this.key = key;
        }

        public void setEffortEntry(Long estimated, Long actual) {
            this.effort = new EffortEntry(estimated, actual);
        }

        /**
         * Returns the new test-case entry so the caller can add status rows to it directly.
         */
        public TestCaseEntry setTestCasesEntry(int total, int completed, int remaining, int openIssues, int closedIssues) {
            this.testCases = new TestCaseEntry(total, completed, remaining, openIssues, closedIssues);
            return testCases;
        }
    }

    private final List<ScorecardEntry> scorecards = new ArrayList<>();

    /**
     * Null until calculateTotals runs.
     */
    private ScorecardEntry total;

    /**
     * The first status seen for each name, so the total rows can be labelled like the entries'.
     */
    @XmlTransient
    private final Map<String, OptionValueEntity> statusesByName = new LinkedHashMap<>();

    /**
     * Appends without merging; a null id is the entry for results without the criterion.
     */
    public ScorecardEntry addScorecardEntry(Object id, String name, String key) {
        ScorecardEntry entry = new ScorecardEntry(id, name, key);
        scorecards.add(entry);
        return entry;
    }

    /**
     * Sums effort, counts and status rows of every entry into the total, whose status percentages
     * are taken against the summed count. Issues linked from results of several entries count once
     * per entry.
     */
    public void calculateTotals() {
        long estimated = 0L;
        long actual = 0L;
        int totalCount = 0;
        int completed = 0;
        int remaining = 0;
        int openIssues = 0;
        int closedIssues = 0;
        for (ScorecardEntry entry : scorecards) {
            // estimated and actual are Long and are unboxed here, so every entry needs non-null
            // values for both.
            estimated += entry.effort.estimated;
            actual += entry.effort.actual;
            totalCount += entry.testCases.total;
            completed += entry.testCases.completed;
            remaining += entry.testCases.remaining;
            openIssues += entry.testCases.openIssues;
            closedIssues += entry.testCases.closedIssues;
        }

        // Built anew on each call, so calling again replaces the previous total; it has no id,
        // name or key.
        total = new ScorecardEntry(null, null, null);
        total.setEffortEntry(estimated, actual);
        TestCaseEntry totalTestCases = total.setTestCasesEntry(totalCount, completed, remaining, openIssues, closedIssues);
        // For each status name in first-seen order, sums that name's counts across all entries;
        // entry A with Pass 3 and entry B with Pass 2 give a total Pass of 5, taken against the
        // summed totalCount.
        for (OptionValueEntity status : statusesByName.values()) {
            int count = 0;
            for (ScorecardEntry entry : scorecards) {
                for (GenericCountEntry statusEntry : entry.testCases.statuses) {
                    if (statusEntry.getName().equals(status.getName())) {
                        count += statusEntry.getCount();
                    }
                }
            }
            // The name is already in statusesByName, so putIfAbsent inside addStatusEntry leaves
            // the map unchanged while this loop walks it.
            totalTestCases.addStatusEntry(status, count, totalCount);
        }
    }
}
