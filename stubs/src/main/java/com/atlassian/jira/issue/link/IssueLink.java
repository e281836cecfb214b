// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

/** A directed link from a source issue to a destination issue. */
public interface IssueLink {

    IssueLinkType getIssueLinkType();

    Issue getSourceObject();

    Issue getDestinationObject();
}
