/*
 * Jackson bean for one tag of a Cucumber JSON report; properties other than name, such as line,
 * are skipped. The test case helpers read and write the key through TEST_CASE_KEY_PREFIX, so a tag
 * is a test case tag only when its name starts with that prefix.
 */
package com.zaldaria.tm4j.automation.cucumber;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A tag as Cucumber JSON writes it, e.g. {"name": "@TestCaseKey=ABC-T1", "line": 3}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CucumberTag {

    private static final String TEST_CASE_KEY_PREFIX = CucumberConstants.TEST_CASE_KEY + "=";

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * True for a tag of the form @TestCaseKey=KEY.
     */
    public boolean isTestCase() {
        // The match is case-sensitive, and a null name is never a test case tag.
        return name != null && name.startsWith(TEST_CASE_KEY_PREFIX);
    }

    /**
     * The text after @TestCaseKey=; null when this is not a test case tag.
     */
    public String getTestCaseKey() {
        // Spaces around the key are dropped, so the prefix followed by " ABC-T1 " gives "ABC-T1".
        return isTestCase() ? name.substring(TEST_CASE_KEY_PREFIX.length()).trim() : null;
    }

    public void setTestCaseKey(String testCaseKey) {
        // Replaces the whole name; the key is stored as given, without trimming.
        this.name = TEST_CASE_KEY_PREFIX + testCaseKey;
    }
}
