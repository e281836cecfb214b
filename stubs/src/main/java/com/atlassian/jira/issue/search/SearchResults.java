// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.List;

/** One page of the issues a search found, and how many it found in all. */
public class SearchResults {

    private final List<Issue> results;
    private final int total;

    public SearchResults(List<Issue> results, int total) {
        this.results = List.copyOf(results);
        this.total = total;
    }

    /** The issues of this page, in result order. */
    public List<Issue> getResults() {
        return results;
    }

    public int getTotal() {
        return total;
    }
}
