// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

/** A saved filter: a named query. */
public class SearchRequest {

    private final String name;
    private final Query query;

    public SearchRequest(String name, Query query) {
        this.name = name;
        this.query = query;
    }

    public String getName() {
        return name;
    }

    /** Null when the filter's JQL does not parse. */
    public Query getQuery() {
        return query;
    }
}
