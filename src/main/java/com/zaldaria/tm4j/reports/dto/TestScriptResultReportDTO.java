/*
 * Holds one test script step result for reports: its index, description, test data, expected and
 * actual results, status, issues, attachments, parameter set group and custom field values. It
 * uses the default PUBLIC_MEMBER access, so JAXB binds the public getter/setter pairs.
 * setIssuesDTO has no matching getter, so it only sets the same field as setIssues.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestScriptResultReportDTO {

    private Number id;
    private Number index;
    private String sourceScriptType;
    private String description;
    private String testData;
    private String expectedResult;
    private String actualResult;
    private Number testResultId;
    private StatusReportDTO status;
    private List<IssueReportDTO> issues;
    /**
     * The wildcard type lets any list of an AttachmentReport subtype be stored. Callers cannot add
     * elements through getAttachments except null.
     */
    private List<? extends AttachmentReport> attachments;
    private String parameterSetGroup;

    private List<CustomFieldValueReportDTO> customFieldValues;

    public Number getId() {
        return id;
    }

    public void setId(Number id) {
        this.id = id;
    }

    public Number getTestResultId() {
        return testResultId;
    }

    public void setTestResultId(Number testResultId) {
        this.testResultId = testResultId;
    }

    public Number getIndex() {
        return index;
    }

    public void setIndex(Number index) {
        this.index = index;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public StatusReportDTO getStatus() {
        return status;
    }

    public void setStatus(StatusReportDTO status) {
        this.status = status;
    }

    public String getTestData() {
        return testData;
    }

    public void setTestData(String testData) {
        this.testData = testData;
    }

    public String getExpectedResult() {
        return expectedResult;
    }

    public void setExpectedResult(String expectedResult) {
        this.expectedResult = expectedResult;
    }

    public String getActualResult() {
        return actualResult;
    }

    public void setActualResult(String actualResult) {
        this.actualResult = actualResult;
    }

    public String getSourceScriptType() {
        return sourceScriptType;
    }

    public void setSourceScriptType(String sourceScriptType) {
        this.sourceScriptType = sourceScriptType;
    }

    public List<IssueReportDTO> getIssues() {
        return issues;
    }

    /**
     * A null argument is ignored and the previous list kept, so this setter can never clear the
     * issues.
     */
    public void setIssues(List<IssueReportDTO> issues) {
        if (issues != null)
            this.issues = issues;
    }

    /**
     * Assigns unconditionally, including null, so this is the way to clear the issues that
     * setIssues refuses to clear.
     */
    public void setIssuesDTO(List<IssueReportDTO> issues) {
        this.issues = issues;
    }

    public List<? extends AttachmentReport> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<? extends AttachmentReport> attachments) {
        this.attachments = attachments;
    }

    public List<CustomFieldValueReportDTO> getCustomFieldValues() {
        return customFieldValues;
    }

    public void setCustomFieldValues(List<CustomFieldValueReportDTO> customFieldValues) {
        this.customFieldValues = customFieldValues;
    }

    public String getParameterSetGroup() {
        return parameterSetGroup;
    }

    public void setParameterSetGroup(String parameterSetGroup) {
        this.parameterSetGroup = parameterSetGroup;
    }
}
