// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

/** The outcome of a service call: valid when it gathered no errors. */
public interface ServiceResult {

    boolean isValid();

    ErrorCollection getErrorCollection();
}
