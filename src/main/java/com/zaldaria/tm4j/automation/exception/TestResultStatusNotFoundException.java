/*
 * Automation exception whose message reports a result status name that could not be found.
 */
package com.zaldaria.tm4j.automation.exception;

public class TestResultStatusNotFoundException extends AutomationException {

    public TestResultStatusNotFoundException(String statusName) {
        super("Test Result Status with name " + statusName + " not found.");
    }

}
