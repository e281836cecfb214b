// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

/** What a function is told about the search it runs in. */
public interface QueryCreationContext {

    /** The user running the search, or null when anonymous. */
    ApplicationUser getApplicationUser();
}
