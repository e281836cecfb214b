/*
 * Holds, for JAXB output, a list of issue entries and a list of per-tester counts. Callers append
 * issues one at a time or as a set, and add one tester entry per call.
 */
package com.briledex.testmanager.service.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunIssuesReport {

    @XmlAccessorType(XmlAccessType.FIELD)
    private class TesterEntry {
        private GenericKeyEntry user;
        private Integer count;

        public TesterEntry(String userKey, String label, Integer count) {
            // A null user key leaves user null rather than wrapping a null key.
            this.user = (userKey == null) ? null : new GenericKeyEntry(userKey, label);
            this.count = count;
        }
    }

    private List<GenericIssueEntry> issues = new ArrayList<GenericIssueEntry>();
    private List<TesterEntry> testers = new ArrayList<TesterEntry>();

    public void addIssueId(GenericIssueEntry issue) {
        issues.add(issue);
    }

    /**
     * Appends every entry of the given set to the list, without removing entries already present.
     */
    public void addIssues(HashSet<GenericIssueEntry> issues) {
        this.issues.addAll(issues);
    }

    public void addTesterEntry(String userKey, String label, Integer count) {
        testers.add(new TesterEntry(userKey, label, count));
    }
}
