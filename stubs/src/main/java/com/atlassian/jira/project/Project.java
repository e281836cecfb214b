// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.project;

import com.atlassian.jira.avatar.Avatar;

/** A Jira project. */
public interface Project {

    Long getId();

    String getKey();

    String getName();

    Avatar getAvatar();
}
