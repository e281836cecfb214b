// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.bc;

/** A {@link ServiceResult} that also carries the value the call produced. */
public interface ServiceOutcome<T> extends ServiceResult {

    T getReturnedValue();
}
