// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.query;

/** A parsed issue search. */
public interface Query {

    /** The JQL text the query was parsed from. */
    String getQueryString();
}
