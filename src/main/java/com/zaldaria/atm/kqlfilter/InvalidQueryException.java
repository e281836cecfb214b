/*
 * Unchecked exception for a query that can't be read or built. It can carry the
 * QueryValueNotFoundExceptions that KqlQuery.parse gathers over all statements, so callers can
 * report every missing value at once.
 */
package com.zaldaria.atm.kqlfilter;

import java.util.Collections;
import java.util.List;

/**
 * Thrown when a KQL string can't be read or built. When values of the query were not found, the
 * exceptions of the transformers are kept as nested exceptions, one per statement.
 */
public class InvalidQueryException extends RuntimeException {

    private final List<QueryValueNotFoundException> nestedExceptions;

    public InvalidQueryException(String message) {
        // Gives an empty list, so hasNestedExceptions() is false and getNestedExceptions() is
        // never null for a plain error.
        this(message, Collections.emptyList());
    }

    public InvalidQueryException(String message, List<QueryValueNotFoundException> nestedExceptions) {
        super(message);
        this.nestedExceptions = nestedExceptions;
    }

    public boolean hasNestedExceptions() {
        return !nestedExceptions.isEmpty();
    }

    /**
     * This is the list the constructor was given.
     */
    public List<QueryValueNotFoundException> getNestedExceptions() {
        return nestedExceptions;
    }
}
