// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue;

/** What issue types, statuses, priorities and resolutions have in common. */
public interface IssueConstant {

    String getId();

    String getName();

    /** The name in the current user's language. */
    String getNameTranslation();

    /** The icon as configured, possibly relative to the base URL. */
    String getIconUrl();

    /** The icon as an absolute URL. */
    String getCompleteIconUrl();

    /** The position in ordered lists. */
    Long getSequence();
}
