// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;

/** A workflow status. */
public interface Status extends IssueConstant {
}
