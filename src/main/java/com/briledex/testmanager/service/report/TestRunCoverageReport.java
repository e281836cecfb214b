/*
 * The JAXB root of a coverage report: an ordered list of entries, each an issue ID with its label
 * and the test results recorded against that issue. Builders call addCoverageEntry and then fill
 * the returned entry, so every result must be added through an entry object.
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
public class TestRunCoverageReport {

    /**
     * This private nested TestResultEntry hides the package-level class of the same name inside
     * this report. It carries fewer fields and stores the environment only by ID.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    private class TestResultEntry {
        private final String name;
        private final String testCaseKey;
        private final String executionDate;
        private final Long estimatedTime;
        private final Long executionTime;
        private final GenericKeyEntry user;
        private final GenericCountEntry environment;
        private final String statusI18n;
        private final String statusName;

        public TestResultEntry(String name, String testCaseKey, OptionValueEntity status, Date executionDate,
                               Long estimatedTime, Long executionTime, String userKey, String userName, Integer environmentId) {
            this.name = name;
            this.testCaseKey = testCaseKey;
            // status must be non-null here as well, or construction throws NullPointerException.
            this.statusI18n = status.getI18nKey();
            this.statusName = status.getName();
            this.executionDate = ReportUtil.formatDate(executionDate);
            this.estimatedTime = estimatedTime;
            this.executionTime = executionTime;
            this.user = userKey != null ? new GenericKeyEntry(userKey, userName) : null;
            // Only the environment ID is recorded; the name and count slots of GenericCountEntry
            // are left null.
            this.environment = environmentId != null ? new GenericCountEntry(environmentId, null, null) : null;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public class CoverageEntry {
        private final String issueId;
        private final String label;
        private final List<TestResultEntry> testResults = new ArrayList<>();

        /**
         * issueId and label may both be null. TestRunCoverageReportBuilder uses that pair for the
         * entry that holds results covering no issue.
         */
        public CoverageEntry(String issueId, String label) {
            this.issueId = issueId;
            this.label = label;
        }

        public void addTestResultEntry(String name, String testCaseKey, OptionValueEntity status, Date executionDate,
                                       Long estimatedTime, Long executionTime, String userKey, String userName, Integer environmentId) {
            // Results keep the order in which they are added.
            testResults.add(new TestResultEntry(name, testCaseKey, status, executionDate,
                    estimatedTime, executionTime, userKey, userName, environmentId));
        }
    }

    // Report
    // coveredIssues
    //   |-- testResults
    private final List<CoverageEntry> coveredIssues = new ArrayList<>();

    // -- Public

    public CoverageEntry addCoverageEntry(String issueId, String label) {
        CoverageEntry coverageEntry = new CoverageEntry(issueId, label);
        // The same instance that is stored in the list is returned, so results added to it later
        // appear in the report.
        coveredIssues.add(coverageEntry);
        return coverageEntry;
    }
}
