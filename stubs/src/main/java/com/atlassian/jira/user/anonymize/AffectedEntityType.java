// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.user.anonymize;

/** What anonymising a user does to an entity. */
public enum AffectedEntityType {
    ANONYMIZE
}
