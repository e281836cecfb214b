/*
 * Holds the data of the status report and is serialised through JAXB field access, so the private
 * lists and fields form the output. It carries overall counts per status, entries for each
 * component, environment, priority, tester, label and covered issue with their own counts per
 * status, and the execution dates of each status. Counts whose status names match are merged by
 * adding, so options sharing a name appear once. The add methods append and return the new entry
 * so a builder can fill it.
 */
package com.briledex.testmanager.service.report;

import com.zaldaria.tm4j.reports.utils.ReportUtil;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunStatusReport {

    /**
     * One entry per distinct status name over all results; the percentage stays null.
     */
    private final List<GenericCountEntry> testCase = new ArrayList<>();

    /**
     * Inner, non-static class, so each instance belongs to an enclosing report object.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public class IndexedStatusEntry {

        public IndexedStatusEntry(Object id) {
            this.id = id;
        }

        public IndexedStatusEntry(Object id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * Holds whatever id the builder passes, a String or Integer, or null for results lacking
         * the criterion.
         */
        private final Object id;

        /**
         * Stays null when the one-argument constructor is used, as for environment, priority and
         * label entries.
         */
        private String label;

        private final List<GenericCountEntry> statuses = new ArrayList<>();

        /**
         * Merges by status name: statuses named Passed with counts 2 and 3 end as one Passed entry
         * of count 5, keeping the first entry's key and color.
         */
        public void addStatusEntry(OptionValueEntity status, int count) {
            GenericCountEntry newEntry = new GenericCountEntry(count, null);
            newEntry.setI18n(status.getI18nKey());
            newEntry.setName(status.getName());
            newEntry.setColor(status.getColor());

            //look for status to group to
            for (GenericCountEntry entry : statuses) {
                if (entry.getName().equals(newEntry.getName())) {
                    entry.setCount(entry.getCount() + newEntry.getCount());
                    return;
                }
            }

            //no status to group to, add new
            statuses.add(newEntry);
        }

    }

    /**
     * Criterion lists keep insertion order and do not merge repeated ids; each add call appends a
     * new entry.
     */
    private final List<IndexedStatusEntry> component = new ArrayList<>();

    private final List<IndexedStatusEntry> environment = new ArrayList<>();

    private final List<IndexedStatusEntry> priority = new ArrayList<>();

    private final List<IndexedStatusEntry> tester = new ArrayList<>();

    private final List<IndexedStatusEntry> label = new ArrayList<>();

    private final List<IndexedStatusEntry> issue = new ArrayList<>();

    @XmlAccessorType(XmlAccessType.FIELD)
    public class OvertimeEntry {

        public OvertimeEntry(OptionValueEntity status) {
            this.name = status.getName();
            this.i18n = status.getI18nKey();
            this.color = status.getColor();
        }

        /**
         * Dates are kept as formatted strings in the order added, duplicates included.
         */
        private final List<String> dates = new ArrayList<>();

        private final String name;

        private final String i18n;

        private final String color;

        public void addDateEntry(Date date) {
            dates.add(ReportUtil.formatDate(date));
        }

        public String getName() {
            return name;
        }

    }

    private final List<OvertimeEntry> overTime = new ArrayList<>();

    public void addTestCaseEntry(OptionValueEntity status, int count) {
        GenericCountEntry newStatusEntry = new GenericCountEntry(count, null);
        newStatusEntry.setI18n(status.getI18nKey());
        newStatusEntry.setName(status.getName());
        newStatusEntry.setColor(status.getColor());

        GenericCountEntry statusEntry = findEntryFor(status.getName());
        if (statusEntry != null) {
            groupStatuses(statusEntry, newStatusEntry);
        } else {
            testCase.add(newStatusEntry);
        }
    }

    private GenericCountEntry findEntryFor(String name) {
        for (GenericCountEntry statusEntry : testCase) {
            if (statusEntry.getName().equals(name)) {
                return statusEntry;
            }
        }
        return null;
    }

    /**
     * Only the count is summed; name, key and color come from the first status seen with that
     * name.
     */
    private void groupStatuses(GenericCountEntry statusEntry, GenericCountEntry newEntry) {
        statusEntry.setCount(statusEntry.getCount() + newEntry.getCount());
    }

    public IndexedStatusEntry addComponentEntry(Object componentId, String componentName) {
        IndexedStatusEntry entry = new IndexedStatusEntry(componentId, componentName);
        component.add(entry);
        return entry;
    }

    public IndexedStatusEntry addEnvironmentEntry(Integer environemntId) {
        IndexedStatusEntry entry = new IndexedStatusEntry(environemntId);
        environment.add(entry);
        return entry;
    }

    public IndexedStatusEntry addPriorityEntry(Integer priorityId) {
        IndexedStatusEntry entry = new IndexedStatusEntry(priorityId);
        priority.add(entry);
        return entry;
    }

    public IndexedStatusEntry addTesterEntry(String userKey, String label) {
        IndexedStatusEntry entry = new IndexedStatusEntry(userKey, label);
        tester.add(entry);
        return entry;
    }

    public IndexedStatusEntry addLabelEntry(String name) {
        IndexedStatusEntry entry = new IndexedStatusEntry(name);
        label.add(entry);
        return entry;
    }
    public IndexedStatusEntry addIssueEntry(String issueId, String issueKey) {
        IndexedStatusEntry entry = new IndexedStatusEntry(issueId, issueKey);
        issue.add(entry);
        return entry;
    }

    /**
     * Returns the existing entry whose name matches, so dates from statuses sharing a name collect
     * in one list; otherwise the new entry is appended. The new entry is built first in either
     * case and dropped when a match exists.
     */
    public OvertimeEntry addOvertimeEntry(OptionValueEntity status) {
        //create a new entry, used in case there are no entries to update
        OvertimeEntry newOvertimeEntry = new OvertimeEntry(status);

        //existing entry, if any
        OvertimeEntry overtimeEntry = null;

        //look for an existing entry to update
        for (OvertimeEntry entry : overTime) {
            if (entry.getName().equals(newOvertimeEntry.getName())) {
                overtimeEntry = entry;
            }
        }

        if (overtimeEntry != null) {
            //return the existing entry
            return overtimeEntry;
        }

        //add the new entry
        overTime.add(newOvertimeEntry);
        return newOvertimeEntry;
    }

}
