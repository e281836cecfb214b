// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

/** An issue type: Bug, Story, Epic... */
public interface IssueType extends IssueConstant {
}
