// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.event.type;

/** The ids of issue event types. */
public final class EventType {

    public static final Long ISSUE_DELETED_ID = 8L;

    private EventType() {
    }
}
