// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.sal.api.user;

/** A user as SAL shows it. */
public interface UserProfile {

    UserKey getUserKey();
}
