// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/** A plain {@link ServiceOutcome}. */
public class ServiceOutcomeImpl<T> implements ServiceOutcome<T> {

    private final ErrorCollection errorCollection;
    private final T value;

    public ServiceOutcomeImpl(ErrorCollection errorCollection, T value) {
        this.errorCollection = errorCollection;
        this.value = value;
    }

    /** A result with no value, valid exactly when the errors are empty. */
    public static <T> ServiceOutcomeImpl<T> from(ErrorCollection errorCollection) {
        return new ServiceOutcomeImpl<>(errorCollection, null);
    }

    public static <T> ServiceOutcomeImpl<T> ok(T value) {
        return new ServiceOutcomeImpl<>(new SimpleErrorCollection(), value);
    }

    @Override
    public boolean isValid() {
        return !errorCollection.hasAnyErrors();
    }

    @Override
    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }

    @Override
    public T getReturnedValue() {
        return value;
    }
}
