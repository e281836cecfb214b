/*
 * Describes one executed test result for trace-link output: ids, timing figures, automation flag,
 * status and nested case, run and user objects. It can be a JAXB root element, and its public
 * getter and setter pairs form the XML properties. Two setters filter their input: automated turns
 * null into false, and a run is kept only when it has a key. The raw date is stored but is read
 * back only as text through getExecutionDate.
 */
package com.briledex.testmanager.service.model.tracelink;

import com.zaldaria.tm4j.reports.utils.ReportUtil;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultForTraceLinkDTO {

    private Number id;
    private String key;
    private Boolean lastTestResult;
    private Date date;
    private Number executionTime;
    private Number estimatedTime;
    private Boolean automated;
    private StatusForTraceLinkDTO status;
    private TestCaseForTraceLinkDTO testCase;
    private TestRunForTraceLinkDTO testRun;
    private UserForTraceLinkDTO user;
    private Number testRunItemId;

    public TestResultForTraceLinkDTO() {
    }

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
     * There is no getDate. The Date given to setDate comes out only after ReportUtil.formatDate
     * turns it into a string.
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

    /**
     * A null argument is stored as false, so after this setter runs getAutomated never returns
     * null. Before any call the field is still null.
     */
    public void setAutomated(Boolean automated) {
        if (automated == null) {
            this.automated = false;
        } else {
            this.automated = automated;
        }
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public StatusForTraceLinkDTO getStatus() {
        return status;
    }

    public void setStatus(StatusForTraceLinkDTO status) {
        this.status = status;
    }

    public TestCaseForTraceLinkDTO getTestCase() {
        return testCase;
    }

    public void setTestCase(TestCaseForTraceLinkDTO testCase) {
        this.testCase = testCase;
    }

    public TestRunForTraceLinkDTO getTestRun() {
        return testRun;
    }

    /**
     * The argument must not be null, because getKey is called on it at once. A run whose key is
     * null is ignored, and any run stored earlier stays in place.
     */
    public void setTestRun(TestRunForTraceLinkDTO testRun) {
        if (testRun.getKey() != null) {
            this.testRun = testRun;
        }
    }

    public Number getTestRunItemId() {
        return testRunItemId;
    }

    public void setTestRunItemId(Number testRunItemId) {
        this.testRunItemId = testRunItemId;
    }

    public UserForTraceLinkDTO getUser() {
        return user;
    }

    public void setUser(UserForTraceLinkDTO user) {
        this.user = user;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
