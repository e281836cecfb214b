package com.zaldaria.tm4j.tql.exceptions;

/**
 * The TQL does not represent a valid query.
 *
 */
public class InvalidTqlException  extends RuntimeException {
    /**
     * Raised when a parsed condition has no matching where clause.
     */
    public InvalidTqlException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidTqlException(String s) {
        super(s);
    }
}
