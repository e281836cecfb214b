// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.event.project;

/** A project version was deleted. */
public class VersionDeleteEvent {

    private final long versionId;

    public VersionDeleteEvent(long versionId) {
        this.versionId = versionId;
    }

    public long getVersionId() {
        return versionId;
    }
}
