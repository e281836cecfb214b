// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.security.groups;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/** Group membership. */
public interface GroupManager {

    /** The names of the groups the user belongs to; none for a null user. */
    Collection<String> getGroupNamesForUser(ApplicationUser user);
}
