/*
 * Custom-format status names, compared against mapped Cucumber statuses to detect failed or
 * blocked results.
 */
package com.zaldaria.tm4j.automation.customformat;

public class CustomFormatConstants {

    public static final String FAILED = "Failed";

    public static final String PASSED = "Passed";

    public static final String BLOCKED = "Blocked";
}
