// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.project.version;

import java.util.Collection;
import java.util.List;

/** Finds project versions. */
public interface VersionManager {

    /** The version with this id, or null. */
    Version getVersion(Long id);

    /** The version of the project with this name (any case), or null. */
    Version getVersion(Long projectId, String name);

    /** The versions with these ids, in that order, skipping unknown ids. */
    List<Version> getVersions(List<Long> ids);

    Collection<Version> getAllVersions();
}
