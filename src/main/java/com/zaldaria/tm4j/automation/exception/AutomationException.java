/*
 * Unchecked base exception that carries a plain message for automation failures.
 */
package com.zaldaria.tm4j.automation.exception;

public class AutomationException extends RuntimeException {

    public AutomationException(String message) {
        super(message);
    }

}
