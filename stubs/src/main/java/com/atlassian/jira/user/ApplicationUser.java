// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

/** A Jira user. The key stays the same when the user is renamed. */
public interface ApplicationUser {

    String getKey();

    String getDisplayName();

    /** The same user as the user directory holds it. */
    User getDirectoryUser();
}
