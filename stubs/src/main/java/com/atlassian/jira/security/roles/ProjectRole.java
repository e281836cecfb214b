// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.security.roles;

/** A project role, defined once and filled per project. */
public interface ProjectRole {

    Long getId();

    String getName();

    String getDescription();
}
