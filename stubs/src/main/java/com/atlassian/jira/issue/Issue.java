// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;

/** A Jira issue. The ...Object and ...User methods are older names of the plain ones. */
public interface Issue {

    Long getId();

    String getKey();

    String getSummary();

    Long getProjectId();

    IssueType getIssueType();

    IssueType getIssueTypeObject();

    Status getStatus();

    Status getStatusObject();

    /** Null when the issue has no priority. */
    Priority getPriority();

    Priority getPriorityObject();

    /** Null while the issue is unresolved. */
    Resolution getResolution();

    Resolution getResolutionObject();

    Timestamp getCreated();

    String getReporterId();

    ApplicationUser getReporter();

    ApplicationUser getReporterUser();

    /** Null when the issue is unassigned. */
    String getAssigneeId();

    ApplicationUser getAssignee();

    ApplicationUser getAssigneeUser();
}
