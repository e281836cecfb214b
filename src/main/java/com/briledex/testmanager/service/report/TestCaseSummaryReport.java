/*
 * Collects test case entries for a JAXB root report, along with counts per status, label,
 * component and priority. Each increase method either finds the entry with a matching ID in its
 * list and adds one, or appends a new entry with count 1.
 */
package com.briledex.testmanager.service.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestCaseSummaryReport {
    private List<GenericCountEntry> status = new ArrayList<>();
    private List<GenericCountEntry> label = new ArrayList<>();
    private List<GenericCountEntry> component = new ArrayList<>();
    private List<GenericCountEntry> priority = new ArrayList<>();
    private List<TestCaseEntry> testCases = new ArrayList<>();

    public void addTestCase(TestCaseEntry testCaseEntry) {
        testCases.add(testCaseEntry);
    }

    public void increaseStatusCount(Integer statusId) {
        addOrIncreaseCount(statusId, status);
    }

    public void increasePriorityCount(Integer priorityId) {
        addOrIncreaseCount(priorityId, priority);
    }

    public void increaseComponentCount(String componentId, String componentName) {
        GenericCountEntry entry = addOrIncreaseCount(componentId, component);
        // The name is overwritten on every call, so the last name passed for an ID is the one
        // kept.
        entry.setName(componentName);
    }

    /**
     * Each label in the set is counted once. An empty set adds one to the entry with a null ID.
     */
    public void increaseLabelsCount(Set<String> labels) {
        for (String label : labels) {
            addOrIncreaseCount(label, this.label);
        }
        if (labels.isEmpty()) {
            addOrIncreaseCount(null, this.label);
        }
    }

    /**
     * A linear scan where null IDs match only null and other IDs match by equals. IDs 3, 3, null
     * give entries (3, count 2) and (null, count 1).
     */
    private GenericCountEntry addOrIncreaseCount(Object statusId, List<GenericCountEntry> genericCountEntries) {
        for (GenericCountEntry entry : genericCountEntries) {
            if ((entry.getId() == null && statusId != null) || (entry.getId() != null && statusId == null)) {
                continue;
            }

            // The == test covers the case where both IDs are null.
            if (statusId == entry.getId() || entry.getId().equals(statusId)) {
                entry.setCount(entry.getCount() + 1);
                return entry;
            }
        }
        GenericCountEntry entry = new GenericCountEntry(statusId, 1, null);
        genericCountEntries.add(entry);
        return entry;
    }
}
