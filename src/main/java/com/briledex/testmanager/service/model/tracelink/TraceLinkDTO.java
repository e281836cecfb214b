/*
 * Joins a Jira issue to test entities for reports. It holds an issue id string and an optional
 * Issue object, test result and script result ids, nested case, run, plan and result descriptions,
 * and a link type. Any subset of these may be set, and nothing checks that they agree with one
 * another. Only getIssueIdAsNumber computes anything.
 */
package com.briledex.testmanager.service.model.tracelink;

import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.service.model.TraceLinkTypeDTO;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TraceLinkDTO {

    private Integer id;
    private String issueId;
    private Issue issue;
    private Integer testResultId;
    private Integer testScriptResultId;

    private TestCaseForTraceLinkDTO testCase;
    private TestRunForTraceLinkDTO testRun;
    private TestPlanForTraceLinkDTO testPlan;
    private TestResultForTraceLinkDTO testResult;

    private TraceLinkTypeDTO type;

    public String getIssueId() {
        return issueId;
    }

    /**
     * Parses the stored string with Long.valueOf. For example, "10042" becomes 10042L and null
     * stays null. Text that is not a decimal long, such as anything with letters, throws
     * NumberFormatException.
     */
    public Long getIssueIdAsNumber() {
        return issueId != null ? Long.valueOf(issueId) : null;
    }

    public Integer getTestResultId() {
        return testResultId;
    }

    /**
     * Whatever is passed is stored as issueId. getIssueIdAsNumber works only when that text is
     * numeric.
     */
    public void setIssueId(String issueKey) {
        this.issueId = issueKey;
    }

    public void setTestResultId(Integer testResultId) {
        this.testResultId = testResultId;
    }

    /**
     * Writes the same testResultId field as setTestResultId, so the later of the two calls decides
     * the value. testScriptResultId is not touched.
     */
    public void setTestResultIdFromTestScript(Integer testResultIdFromTestScriptResult){
        this.testResultId = testResultIdFromTestScriptResult;
    }

    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public Integer getTestScriptResultId() {
        return testScriptResultId;
    }

    public void setTestScriptResultId(Integer testScriptResultId) {
        this.testScriptResultId = testScriptResultId;
    }

    public TestCaseForTraceLinkDTO getTestCase() {
        return testCase;
    }

    public void setTestCase(TestCaseForTraceLinkDTO testCase) {
        this.testCase = testCase;
    }

    public TraceLinkTypeDTO getType() {
        return type;
    }

    public void setType(TraceLinkTypeDTO type) {
        this.type = type;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public TestRunForTraceLinkDTO getTestRun() {
        return testRun;
    }

    public void setTestRun(TestRunForTraceLinkDTO testRun) {
        this.testRun = testRun;
    }

    public TestPlanForTraceLinkDTO getTestPlan() {
        return testPlan;
    }

    public void setTestPlan(TestPlanForTraceLinkDTO testPlan) {
        this.testPlan = testPlan;
    }

    public TestResultForTraceLinkDTO getTestResult() {
        return testResult;
    }

    public void setTestResult(TestResultForTraceLinkDTO testResult) {
        this.testResult = testResult;
    }

}
