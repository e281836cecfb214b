/*
 * Unchecked, so Function-based transformations can throw it; KqlQuery.parse catches it per
 * statement.
 */
package com.zaldaria.atm.kqlfilter;

/**
 * Thrown by a statement transformer when a value of the query (a name or a key) matches nothing.
 */
public class QueryValueNotFoundException extends RuntimeException {

    public QueryValueNotFoundException(String message) {
        super(message);
    }
}
