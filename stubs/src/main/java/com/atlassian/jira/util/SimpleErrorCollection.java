// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** An {@link ErrorCollection} keeping its messages in the order they were added. */
public class SimpleErrorCollection implements ErrorCollection {

    private final List<String> messages = new ArrayList<>();

    @Override
    public void addErrorMessage(String message) {
        messages.add(message);
    }

    @Override
    public void addErrorCollection(ErrorCollection errors) {
        // Copies the messages only; Jira's SimpleErrorCollection also copies field errors and
        // reasons.
        messages.addAll(errors.getErrorMessages());
    }

    @Override
    public Collection<String> getErrorMessages() {
        return Collections.unmodifiableList(messages);
    }

    @Override
    public boolean hasAnyErrors() {
        return !messages.isEmpty();
    }

    @Override
    public String toString() {
        return "Errors " + messages;
    }
}
