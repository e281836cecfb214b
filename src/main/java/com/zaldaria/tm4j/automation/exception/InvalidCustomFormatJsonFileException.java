/*
 * Exception with a fixed message and no cause.
 */
package com.zaldaria.tm4j.automation.exception;

public class InvalidCustomFormatJsonFileException extends AutomationException {

    public InvalidCustomFormatJsonFileException() {
        super("Invalid custom format JSON file");
    }

}
