/*
 * Copies an issue's id and status. The issue must have a status, since IssueStatusDTO reads it
 * without a null check.
 */
package com.briledex.testmanager.service.model;

import com.atlassian.jira.issue.Issue;

public class IssueDTO {
    public Long id;
    public IssueStatusDTO status;

    public IssueDTO(Issue issue) {
        this.id = issue.getId();
        this.status = new IssueStatusDTO(issue.getStatusObject());
    }
}
