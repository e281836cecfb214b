// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue.search;

/** An issue search could not run. */
public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }
}
