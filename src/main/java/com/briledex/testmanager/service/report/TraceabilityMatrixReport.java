/*
 * Holds the data for a traceability matrix: a list of issue keys and one entry per test case, each
 * holding the issue keys it covers and its last result status id. JAXB writes every field,
 * including those of the inner entry type. Entries are made only through
 * createTraceabilityMatrixEntry, which appends them in call order and returns the entry for the
 * caller to fill.
 */
package com.briledex.testmanager.service.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(value = XmlAccessType.FIELD)
public class TraceabilityMatrixReport {

    @XmlAccessorType(value = XmlAccessType.FIELD)
    class TaceabilityMatrixEntry {
        private final String key;
        private GenericIdEntry lastTestResultStatus;
        /**
         * A set, so adding the same issue key twice keeps a single copy.
         */
        private final Set<String> issueKeys;

        public TaceabilityMatrixEntry(String testCaseKey) {
            issueKeys = new HashSet<>();
            this.key = testCaseKey;
        }

        @SuppressWarnings("unused")
        public void addIssue(String issueKey) {
            issueKeys.add(issueKey);
        }

        @SuppressWarnings("unused")
        public void setLastTestResultStatus(Integer testResultStatusId) {
            // A null status id leaves lastTestResultStatus unset, so a test case with no result
            // keeps null there.
            if (testResultStatusId == null) {
                return;
            }
            this.lastTestResultStatus = new GenericIdEntry(testResultStatusId);
        }
    }

    private final List<TaceabilityMatrixEntry> testCases;
    private List<String> issueKeys;

    public TraceabilityMatrixReport() {
        testCases = new ArrayList<>();
        issueKeys = new ArrayList<>();
    }

    /**
     * Stores the caller's list reference instead of copying it.
     */
    public void setIssueKeys(List<String> issueKeys) {
        this.issueKeys = issueKeys;
    }

    @SuppressWarnings("unused")
    public TaceabilityMatrixEntry createTraceabilityMatrixEntry(String key) {
        TaceabilityMatrixEntry traceabilityMatrixEntry = new TaceabilityMatrixEntry(key);
        testCases.add(traceabilityMatrixEntry);
        return traceabilityMatrixEntry;
    }
}
