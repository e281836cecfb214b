// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;

/** Saved filters, as the calling user may see them. */
public interface SearchRequestService {

    /** The filter, or null with an error in the context when it is unknown or not visible to the user. */
    SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId);
}
