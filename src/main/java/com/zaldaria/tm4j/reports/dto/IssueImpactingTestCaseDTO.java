/*
 * Holds one report row for an issue: its id and a test case count, plus display fields for key,
 * summary, people, status and priority, kept as plain strings or numbers set through setters. With
 * no equals override, rows compare by identity and are never merged in sets.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Jira issue reported during testing with the number of distinct test cases it affects.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class IssueImpactingTestCaseDTO {

    /**
     * A plain string id; the display fields sit beside it as strings, not in an IssueReportDTO.
     */
    private String issueId;
    /**
     * Boxed Long, null until set; nothing here computes it.
     */
    private Long numberOfTestCases;
    private String key;
    private String summary;
    /**
     * People are held as plain strings, not UserReportDTO objects.
     */
    private String reportedBy;
    private String assignedTo;
    private String status;
    private String priorityIcon;
    /**
     * Numeric, so it can serve as a sort key, which the icon url cannot.
     */
    private Long prioritySequence;

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public Long getNumberOfTestCases() {
        return numberOfTestCases;
    }

    public void setNumberOfTestCases(Long numberOfTestCases) {
        this.numberOfTestCases = numberOfTestCases;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getReportedBy() {
        return reportedBy;
    }

    public void setReportedBy(String reportedBy) {
        this.reportedBy = reportedBy;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPriorityIcon() {
        return priorityIcon;
    }

    public void setPriorityIcon(String priorityIcon) {
        this.priorityIcon = priorityIcon;
    }

    public Long getPrioritySequence() {
        return prioritySequence;
    }

    public void setPrioritySequence(Long prioritySequence) {
        this.prioritySequence = prioritySequence;
    }
}
