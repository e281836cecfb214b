// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue.priority;

import com.atlassian.jira.issue.IssueConstant;

/** An issue priority. */
public interface Priority extends IssueConstant {

    /** The colour shown for the priority, e.g. "#d04437". */
    String getStatusColor();
}
