package com.zaldaria.tm4j.tql.exceptions;

/**
 * We could not execute the TQL due to an error.
 *
 */
public class TQLExecutionException extends RuntimeException {
    /**
     * The runner wraps failures in this, putting the TQL text in the message.
     */
    public TQLExecutionException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
