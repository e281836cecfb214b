// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/** Who holds the instance-wide permissions. */
public interface GlobalPermissionManager {

    /** False for a null user. */
    boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user);
}
