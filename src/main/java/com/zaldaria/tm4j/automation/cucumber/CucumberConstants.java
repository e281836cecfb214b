/*
 * String literals matched against Cucumber JSON: the tag that carries a test case key, and raw
 * step status values.
 */
package com.zaldaria.tm4j.automation.cucumber;

public class CucumberConstants {

    public static final String TEST_CASE_KEY = "@TestCaseKey";

    public static final String FAILED = "failed";
    public static final String PASSED = "passed";

    public static final String UNDEFINED = "undefined";

}
