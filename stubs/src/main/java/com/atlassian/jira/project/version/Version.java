// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.project.version;

/** A version (release) of a project. */
public interface Version {

    Long getId();

    String getName();

    Long getProjectId();
}
