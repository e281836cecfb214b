/*
 * Holds a raw Cucumber step status and maps it through StatusMappings to the custom-format status
 * name that steps and elements compare against Failed and Blocked.
 */
package com.zaldaria.tm4j.automation.cucumber;

import com.zaldaria.tm4j.automation.transformer.StatusMappings;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CucumberResult {

    private String status;

    public String getStatus() {
        return status;
    }

    public String getCustomFormatStatus() {
        return StatusMappings.getCustomFormatStatusNameForCucumber(getStatus());
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
