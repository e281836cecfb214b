// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/** Who calls a service, and where the service puts its errors. */
public interface JiraServiceContext {

    ApplicationUser getLoggedInApplicationUser();

    ErrorCollection getErrorCollection();
}
