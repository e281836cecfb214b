/*
 * Describes a test run for trace-link output: key, name, description, planned dates, project, test
 * case count, status and a result-status summary. With property access, JAXB uses the getter and
 * setter pairs as its properties. Planned dates go in as Date values and come out only as
 * formatted strings, through differently named getters. The status summary can arrive as JSON text
 * or as a ready object, and when it is read the text takes precedence.
 */
package com.briledex.testmanager.service.model.tracelink;

import com.zaldaria.tm4j.reports.utils.ReportUtil;
import com.google.gson.Gson;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.PROPERTY)
public class TestRunForTraceLinkDTO {

    private String key;
    private String name;
    private String description;
    private Date plannedStartDateValue;
    private Date plannedEndDateValue;
    private Number projectId;

    private Number testCaseCount;

    /**
     * This holds the JSON text. The next field holds its parsed form, which getTestResultStatuses
     * refreshes from the text on each read.
     */
    private String testResultStatusesString;
    private Object testResultStatuses;

    private TestRunStatusForTraceLinkDTO status;

    public TestRunForTraceLinkDTO() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Alias of setKey, and setTestRunName likewise aliases setName. Both write the same field, so
     * the later call wins.
     */
    public void setTestRunKey(String testRunKey) {
        this.key = testRunKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTestRunName(String testRunName) {
        this.name = testRunName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Reads the Date set through setPlannedStartDateValue and returns it formatted by ReportUtil.
     * The matching end date works the same way below.
     */
    public String getPlannedStartDate() {
        return ReportUtil.formatDate(plannedStartDateValue);
    }

    public void setPlannedStartDateValue(Date plannedStartDateValue) {
        this.plannedStartDateValue = plannedStartDateValue;
    }

    public String getPlannedEndDate() {
        return ReportUtil.formatDate(plannedEndDateValue);
    }

    public void setPlannedEndDateValue(Date plannedEndDateValue) {
        this.plannedEndDateValue = plannedEndDateValue;
    }

    public TestRunStatusForTraceLinkDTO getStatus() {
        return status;
    }

    public void setStatus(TestRunStatusForTraceLinkDTO status) {
        this.status = status;
    }

    public Number getTestCaseCount() {
        return testCaseCount;
    }

    public void setTestCaseCount(Number testCaseCount) {
        this.testCaseCount = testCaseCount;
    }

    public String getTestResultStatusesString() {
        return testResultStatusesString;
    }

    @XmlTransient
    public void setTestResultStatusesString(String testResultStatusesString) {
        this.testResultStatusesString = testResultStatusesString;
    }

    /**
     * When the JSON string is non-empty, each call parses it again with a new Gson into generic
     * objects: JSON objects become maps, arrays become lists and numbers become doubles. For
     * example, "{\"PASS\":2}" yields a map from PASS to 2.0. This overwrites whatever
     * setTestResultStatuses stored, and every call returns a new object. With a null or empty
     * string, the stored object is returned unchanged. Malformed JSON makes Gson throw
     * JsonSyntaxException.
     */
    public Object getTestResultStatuses() {
        if (testResultStatusesString != null && !testResultStatusesString.isEmpty()) {
            testResultStatuses = new Gson().fromJson(testResultStatusesString, Object.class);
        }
        return testResultStatuses;
    }

    public void setTestResultStatuses(Object testResultStatuses) {
        this.testResultStatuses = testResultStatuses;
    }

    public Number getProjectId() {
        return projectId;
    }

    public void setProjectId(Number projectId) {
        this.projectId = projectId;
    }
}
