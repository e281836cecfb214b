/*
 * Carries one test execution for a report as a set of nullable fields. Most members are plain
 * accessors, but several setters filter input: setAutomated turns null into false, setTestRun and
 * setEnvironment ignore objects lacking a key or name, and setIssues ignores null. The stored date
 * is read back only as a string through getExecutionDate.
 */
package com.zaldaria.tm4j.reports.dto;

import com.zaldaria.tm4j.reports.utils.ReportUtil;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultReportDTO {

    private Number id;

    private String key;

    private Boolean lastTestResult;

    private Date date;

    private Number executionTime;

    private Number estimatedTime;

    private Boolean automated;

    private StatusReportDTO status;

    private TestCaseReportDTO testCase;

    private TestRunReportDTO testRun;

    private UserReportDTO user;

    private UserReportDTO assignedToUser;

    private EnvironmentReportDTO environment;

    private List<IssueReportDTO> issues;

    private List<TestScriptResultReportDTO> testScriptResults;

    /**
     * The wildcard lets a list of any AttachmentReport subtype be stored, but nothing except null
     * can be added through the list the getter returns.
     */
    private List<? extends AttachmentReport> attachments;

    private Number testRunItemId;

    public Number getId() {
        return id;
    }

    public void setId(Number id) {
        this.id = id;
    }

    public Boolean getLastTestResult() {
        return lastTestResult;
    }

    public void setLastTestResult(Boolean lastTestResult) {
        this.lastTestResult = lastTestResult;
    }

    /**
     * Formats the stored date through ReportUtil.formatDate; setDate is the only way in, and no
     * getter returns the Date itself.
     */
    public String getExecutionDate() {
        return ReportUtil.formatDate(date);
    }

    public Number getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Number executionTime) {
        this.executionTime = executionTime;
    }

    public Number getEstimatedTime() {
        return estimatedTime;
    }

    public void setEstimatedTime(Number estimatedTime) {
        this.estimatedTime = estimatedTime;
    }

    public Boolean getAutomated() {
        return automated;
    }

    public void setAutomated(Boolean automated) {
        // Null becomes false, so getAutomated returns null only when this setter was never called.
        if (automated == null) {
            this.automated = false;
        } else {
            this.automated = automated;
        }
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public StatusReportDTO getStatus() {
        return status;
    }

    public void setStatus(StatusReportDTO status) {
        this.status = status;
    }

    public TestCaseReportDTO getTestCase() {
        return testCase;
    }

    public void setTestCase(TestCaseReportDTO testCase) {
        this.testCase = testCase;
    }

    public TestRunReportDTO getTestRun() {
        return testRun;
    }

    public void setTestRun(TestRunReportDTO testRun) {
        // A run without a key is ignored and any earlier run stays; a null argument throws
        // NullPointerException on getKey.
        if (testRun.getKey() != null) {
            this.testRun = testRun;
        }
    }

    public UserReportDTO getUser() {
        return user;
    }

    public void setUser(UserReportDTO user) {
        this.user = user;
    }

    public EnvironmentReportDTO getEnvironment() {
        return environment;
    }

    public void setEnvironment(EnvironmentReportDTO environment) {
        // Same rule as setTestRun: an environment without a name leaves the field as it was, and a
        // null argument throws.
        if (environment.getName() != null) {
            this.environment = environment;
        }
    }

    public List<IssueReportDTO> getIssues() {
        return issues;
    }

    public void setIssues(List<IssueReportDTO> issues) {
        // Null is ignored here and the current list is kept; setIssuesDTO is the setter that can
        // clear it.
        if (issues != null) {
            this.issues = issues;
        }
    }

    public void setIssuesDTO(List<IssueReportDTO> issues) {
        // Unlike setIssues, stores whatever it is given, null included.
        this.issues = issues;
    }

    public List<TestScriptResultReportDTO> getTestScriptResults() {
        return testScriptResults;
    }

    public void setTestScriptResults(List<TestScriptResultReportDTO> testScriptResults) {
        this.testScriptResults = testScriptResults;
    }

    public List<? extends AttachmentReport> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<? extends AttachmentReport> attachments) {
        this.attachments = attachments;
    }

    public Number getTestRunItemId() {
        return testRunItemId;
    }

    public void setTestRunItemId(Number testRunItemId) {
        this.testRunItemId = testRunItemId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public UserReportDTO getAssignedToUser() {
        return assignedToUser;
    }

    public void setAssignedToUser(UserReportDTO assignedToUser) {
        this.assignedToUser = assignedToUser;
    }
}
