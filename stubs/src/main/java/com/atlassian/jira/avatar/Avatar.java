// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.avatar;

/** A picture shown for a project or user. */
public interface Avatar {

    Long getId();
}
