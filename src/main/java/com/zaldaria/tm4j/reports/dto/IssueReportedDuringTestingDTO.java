/*
 * Describes one issue raised during testing, with its key, summary, status, priority, assignee and
 * reporter. The id is fixed when the object is built and has no setter; every other field starts
 * null and is filled through setters.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType
public class IssueReportedDuringTestingDTO {
    private final Long id;
    private PriorityDTO priority;
    private String key;
    private StatusReportDTO status;
    private String summary;
    private UserReportDTO assignee;
    private UserReportDTO reporter;

    public IssueReportedDuringTestingDTO(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public PriorityDTO getPriority() {
        return priority;
    }

    public void setPriority(PriorityDTO priority) {
        this.priority = priority;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public StatusReportDTO getStatus() {
        return status;
    }

    public void setStatus(StatusReportDTO status) {
        this.status = status;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public UserReportDTO getAssignee() {
        return assignee;
    }

    public void setAssignee(UserReportDTO assignee) {
        this.assignee = assignee;
    }

    public UserReportDTO getReporter() {
        return reporter;
    }

    public void setReporter(UserReportDTO reporter) {
        this.reporter = reporter;
    }
}
