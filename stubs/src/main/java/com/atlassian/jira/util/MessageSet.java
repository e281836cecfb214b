// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.util;

import java.util.Set;

/** Errors found while checking a query. */
public interface MessageSet {

    boolean hasAnyErrors();

    void addErrorMessage(String message);

    Set<String> getErrorMessages();
}
