// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.bc.project.component;

/** A component of a project. */
public interface ProjectComponent {

    Long getId();

    String getName();
}
