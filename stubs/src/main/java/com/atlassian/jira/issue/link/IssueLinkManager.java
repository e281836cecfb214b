// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue.link;

import java.util.List;

/** Links between issues. */
public interface IssueLinkManager {

    /** The links pointing to the issue. */
    List<IssueLink> getInwardLinks(Long issueId);

    /** The links leaving the issue. */
    List<IssueLink> getOutwardLinks(Long issueId);
}
