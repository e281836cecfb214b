/*
 * Automation exception whose message quotes a test case's key, its name and its raw BDD script
 * text.
 */
package com.zaldaria.tm4j.automation.exception;

public class InvalidBDDScriptException extends AutomationException {

    public InvalidBDDScriptException(String testCaseName, String testCaseKey, String bddScriptText) {
        super("Invalid BDD Script for test case with key: '" + testCaseKey+"' and name : '"
            + testCaseName + "' and content '" + bddScriptText + "'");
    }

}
