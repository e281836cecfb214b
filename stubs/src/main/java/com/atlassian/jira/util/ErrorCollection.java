// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.util;

import java.util.Collection;

/** Error messages gathered by an operation. */
public interface ErrorCollection {

    void addErrorMessage(String message);

    /** Adds every message of the other collection. */
    void addErrorCollection(ErrorCollection errors);

    Collection<String> getErrorMessages();

    /**
     * Only general messages count here; Jira's ErrorCollection also counts field errors.
     */
    boolean hasAnyErrors();
}
