/*
 * Exception with a fixed message and no cause.
 */
package com.zaldaria.tm4j.automation.exception;

public class InvalidCucumberJsonFileException extends AutomationException {

    public InvalidCucumberJsonFileException() {
        super("Invalid Cucumber JSON file");
    }

}
