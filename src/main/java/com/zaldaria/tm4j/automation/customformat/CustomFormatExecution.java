package com.zaldaria.tm4j.automation.customformat;

import com.zaldaria.tm4j.automation.transformer.StatusMappings;

public class CustomFormatExecution {

    private String source;

    private String result;

    private CustomFormatTestCase testCase;

    /**
     * Null when there is no test case, and also when the test case's key is null.
     */
    public String getTestCaseKey() {
        return getTestCase() != null ? getTestCase().getKey() : null;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Maps the raw result string; result is passed even when null.
     */
    public String getTM4JStatusName() {
        return StatusMappings.getTM4JStatusNameForCustomFormat(result);
    }

    /**
     * Returns the name of this Execution.
     * If there's a mapped TestCase then it returns that TestCase's name.
     * Otherwise, it falls back to using the result source
     *
     * @return The name of the Execution or the mapped TestCase or the source
     */
    public String getName() {
        // Falls back to source both when there is no test case and when the test case has no name.
        return getTestCase() != null && getTestCase().getName() != null ? getTestCase().getName() : source;
    }

    /**
     * Being mapped depends on a non-null key, not merely on a test case being present.
     */
    public boolean isMappedToTestCaseKey() {
        return getTestCaseKey() != null;
    }

    public boolean isNotMappedToTestCaseKey() {
        return !isMappedToTestCaseKey();
    }

    public CustomFormatTestCase getTestCase() {
        return testCase;
    }

    public void setTestCase(CustomFormatTestCase testCase) {
        this.testCase = testCase;
    }

}
