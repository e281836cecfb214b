// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

/** A saved filter: a named query. */
public class SearchRequest {

    private final Long id;
    private final String name;
    private final String ownerUserKey;
    private final Query query;

    public SearchRequest(Long id, String name, String ownerUserKey, Query query) {
        this.id = id;
        this.name = name;
        this.ownerUserKey = ownerUserKey;
        this.query = query;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwnerUserKey() {
        return ownerUserKey;
    }

    public Query getQuery() {
        return query;
    }
}
