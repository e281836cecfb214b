/*
 * Jackson-bound Cucumber step whose failed and blocked checks compare its mapped custom-format
 * status against CustomFormatConstants.
 */
package com.zaldaria.tm4j.automation.cucumber;

import com.zaldaria.tm4j.automation.customformat.CustomFormatConstants;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CucumberStep {

    private String name;

    private CucumberResult result;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CucumberResult getResult() {
        return result;
    }

    /**
     * Requires result to be set; otherwise this throws NullPointerException.
     */
    private String getTEFStatus() {
        return getResult().getCustomFormatStatus();
    }

    public boolean isFailedOrBlocked() {
        return isFailed() || isBlocked();
    }

    public boolean isFailed() {
        // equals is called on the mapped status, so that status must be non-null, or this throws
        // NullPointerException.
        return getTEFStatus().equals(CustomFormatConstants.FAILED);
    }

    public void setResult(CucumberResult result) {
        this.result = result;
    }

    public boolean isBlocked() {
        return getTEFStatus().equals(CustomFormatConstants.BLOCKED);
    }

}
