/*
 * Lists the test results impacted by issues, for JAXB output, as ImpactEntry objects. Each entry
 * reuses the TestResultEntry fields and adds a set of issue entries. addImpactEntry creates,
 * stores and returns the entry so callers can attach issues to it afterwards.
 */
package com.briledex.testmanager.service.report;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunImpactedByIssuesReport  {

    /**
     * Non-static inner class, so each instance is tied to the report that created it.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public class ImpactEntry extends TestResultEntry {
        /**
         * Held in a HashSet, so issue entries that are equal under GenericIssueEntry.equals are
         * stored once per result.
         */
        private final HashSet<GenericIssueEntry> issues = new HashSet<GenericIssueEntry>();

        public ImpactEntry(String name, String testCaseKey, OptionValueEntity status,
                           Date executionDate, Long estimatedTime, Long executionTime,
                           String userKey, String userName, OptionValueEntity environment) {
            // The superclass slots not supplied by this report are passed as null.
            super(name, null, null, testCaseKey, status,
                    executionDate, estimatedTime, executionTime,
                    userKey, userName, environment, null, null);
        }

        public void addIssue(GenericIssueEntry issueEntry) {
            issues.add(issueEntry);
        }
    }

    private final List<ImpactEntry> impactedTestResults = new ArrayList<ImpactEntry>();

    /**
     * Returns the stored entry itself, so issues added to it later appear in the report.
     */
    public ImpactEntry addImpactEntry(String testCaseName, String testCaseKey, OptionValueEntity status,
                               Date executionDate, Long estimatedTime, Long executionTime,
                               String userKey, String userName, OptionValueEntity environment) {
        ImpactEntry impactEntry = new ImpactEntry(testCaseName, testCaseKey, status,
                executionDate, estimatedTime, executionTime,
                userKey, userName, environment);
        impactedTestResults.add(impactEntry);
        return impactEntry;
    }
}
