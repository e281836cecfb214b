// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue.link;

/** A kind of link between issues, e.g. "Blocks". */
public interface IssueLinkType {

    String getName();
}
