// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.project;

/** Finds projects. */
public interface ProjectManager {

    /** The project with this id, or null. */
    Project getProjectObj(Long id);

    /** The project with this key (exact case), or null. */
    Project getProjectObjByKey(String key);

    /** The project with this key, or null. */
    Project getProjectByCurrentKey(String key);
}
