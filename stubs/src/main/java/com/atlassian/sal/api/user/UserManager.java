// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.sal.api.user;

/** SAL's view of users: mainly who makes the current request. */
public interface UserManager {

    /** The user of the current request, or null when it is anonymous. */
    UserProfile getRemoteUser();

    /** The key of the user of the current request, or null when it is anonymous. */
    UserKey getRemoteUserKey();
}
