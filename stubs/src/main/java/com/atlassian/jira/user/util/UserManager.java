// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

/** Finds Jira users. */
public interface UserManager {

    /** The user with this key, or null (also for a null key). */
    ApplicationUser getUserByKey(String userKey);
}
