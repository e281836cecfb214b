// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue;

/** An issue as the issue manager hands it out for change. */
public interface MutableIssue extends Issue {
}
