/*
 * Describes a test run for reports, with planned dates exposed as formatted strings and per-status
 * counts parsed from a JSON string. PROPERTY access makes JAXB work through the getters and
 * setters. Output therefore comes from derived getters such as getPlannedStartDate, not from the
 * raw Date fields. Identity for equals and hashCode is the key alone.
 */
package com.zaldaria.tm4j.reports.dto;

import com.zaldaria.tm4j.reports.utils.ReportUtil;
import com.google.gson.Gson;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.PROPERTY)
public class TestRunReportDTO {

    private Long id;
    private String key;
    private String name;
    private String description;
    /**
     * Raw dates are set through setPlanned...DateValue and read only as strings through
     * getPlannedStartDate and getPlannedEndDate.
     */
    private Date plannedStartDateValue;
    private Date plannedEndDateValue;
    private Number projectId;

    private Number testCaseCount;
    /**
     * JSON source for getTestResultStatuses; when non-empty, it takes priority over any object set
     * directly.
     */
    private String testResultStatusesString;
    private Object testResultStatuses;
    private IterationReportDTO iteration;
    private ProjectVersionReportDTO projectVersion;

    private TestRunStatusReportDTO status;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Alias of setKey that writes the same field, so whichever of the two runs last wins.
     */
    public void setTestRunKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Alias of setName that writes the same field.
     */
    public void setTestRunName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Compares only the key, so two runs with key "R-1" but different names are equal, and two
     * runs with null keys are equal too. Sets and maps holding these objects deduplicate by key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TestRunReportDTO that = (TestRunReportDTO) o;

        return key != null ? key.equals(that.key) : that.key == null;
    }

    /**
     * Matches equals by hashing only the key, with a null key hashing to 0.
     */
    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }

    /**
     * Formats the stored Date on each call through ReportUtil.formatDate, so the output format is
     * decided there.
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

    public IterationReportDTO getIteration() {
        return iteration;
    }

    public void setIteration(IterationReportDTO iteration) {
        this.iteration = iteration;
    }

    public ProjectVersionReportDTO getProjectVersion() {
        return projectVersion;
    }

    public void setProjectVersion(ProjectVersionReportDTO projectVersion) {
        this.projectVersion = projectVersion;
    }

    public TestRunStatusReportDTO getStatus() {
        return status;
    }

    public void setStatus(TestRunStatusReportDTO status) {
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

    /**
     * Marks the raw string property as excluded from XML binding, so only the parsed form from
     * getTestResultStatuses is bound.
     */
    @XmlTransient
    public void setTestResultStatusesString(String testResultStatusesString) {
        this.testResultStatusesString = testResultStatusesString;
    }

    /**
     * Re-parses the string with Gson on every call and overwrites the field with the result. Gson
     * maps a JSON object to a map and its numbers to Double, so a string such as {"pass":3} yields
     * a map with pass mapped to 3.0. When the string is null or empty, the object given to
     * setTestResultStatuses is returned unchanged. Malformed JSON makes Gson throw.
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

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
