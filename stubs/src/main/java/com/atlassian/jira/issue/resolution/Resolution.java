// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue.resolution;

import com.atlassian.jira.issue.IssueConstant;

/** How a resolved issue was resolved. */
public interface Resolution extends IssueConstant {
}
