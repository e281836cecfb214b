/*
 * Translates result status names in two steps, from Cucumber statuses to custom format names and
 * from custom format names to TM4J status names. Lookups match keys exactly, case included, and an
 * unknown status throws TestResultStatusNotFoundException naming it rather than returning null.
 * Example: "passed" maps to "Passed" and then to "Pass"; Cucumber's undefined status maps to the
 * custom format blocked constant and then to "Blocked".
 */
package com.zaldaria.tm4j.automation.transformer;

import com.zaldaria.tm4j.automation.cucumber.CucumberConstants;
import com.zaldaria.tm4j.automation.customformat.CustomFormatConstants;
import com.zaldaria.tm4j.automation.exception.TestResultStatusNotFoundException;

import java.util.HashMap;
import java.util.Map;

public class StatusMappings {

    /**
     * Double-brace initialisation creates an anonymous HashMap subclass; the map is private and is
     * not written to anywhere after class loading.
     */
    private static Map<String, String> cucumberStatusMapping = new HashMap<String, String>() {{
        put("passed", "Passed");
        put("failed", "Failed");
        put(CucumberConstants.UNDEFINED, CustomFormatConstants.BLOCKED);
    }};

    private static Map<String, String> customFormatStatusMapping = new HashMap<String, String>() {{
        put("Passed", "Pass");
        put("Failed", "Fail");
        put(CustomFormatConstants.BLOCKED, "Blocked");
    }};

    public static String getCustomFormatStatusNameForCucumber(String status) {
        String mappedStatusName = cucumberStatusMapping.get(status);
        return checkStatusAndReturn(status, mappedStatusName);
    }

    public static String getTM4JStatusNameForCustomFormat(String status) {
        String mappedStatusName = customFormatStatusMapping.get(status);
        return checkStatusAndReturn(status, mappedStatusName);
    }

    /**
     * A null status also ends here, because neither map stores a null key, so get returns null.
     */
    private static String checkStatusAndReturn(String status, String mappedStatusName) {
        if(mappedStatusName == null)
            throw new TestResultStatusNotFoundException(status);

        return mappedStatusName;
    }
}
