/*
 * Represents an issue in report output and is the base of IssueWithEpicReportDTO. It can be made
 * empty for bean-style filling or with just an id, and every property stays mutable afterwards.
 * XML output goes through the public getters and nests the type and status objects.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Jira issue. Queries only give its id; key, summary and the rest are filled from Jira later, so
 * equality uses the id only and stays stable while the issue is decorated.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class IssueReportDTO {

    private String id;
    private String key;
    private String summary;
    private Long projectId;
    /**
     * A mutable Date held by reference, not copied.
     */
    private Date created;
    private IssueTypeDTO issueType;
    private IssueStatusReportDTO issueStatus;

    /**
     * The no-arg constructor lets JAXB and bean projections create instances and fill them through
     * setters.
     */
    public IssueReportDTO() {
    }

    /**
     * Creates an issue known only by its id, with every other property null.
     */
    public IssueReportDTO(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public IssueTypeDTO getIssueType() {
        return issueType;
    }

    public void setIssueType(IssueTypeDTO issueType) {
        this.issueType = issueType;
    }

    public IssueStatusReportDTO getIssueStatus() {
        return issueStatus;
    }

    public void setIssueStatus(IssueStatusReportDTO issueStatus) {
        this.issueStatus = issueStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IssueReportDTO that = (IssueReportDTO) o;
        // The getClass check means an IssueWithEpicReportDTO never equals a plain IssueReportDTO
        // with the same id, and the epic is ignored when two subclass instances are compared.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // An id-only hash that matches equals, so setting key or summary keeps an issue in its
        // hash bucket, while changing the id does not.
        return Objects.hash(id);
    }
}
