// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

/** Who makes the current request, and the texts in their language. */
public interface JiraAuthenticationContext {

    /** The user of the current request, or null when it is anonymous. */
    ApplicationUser getLoggedInUser();

    /** The same as {@link #getLoggedInUser()}, under its older name. */
    ApplicationUser getUser();

    I18nHelper getI18nHelper();
}
