/*
 * JAXB root element wrapping the test cycle of an upload. @XmlAccessorType with no value keeps
 * JAXB's default PUBLIC_MEMBER access, so the getter and setter pair is what gets mapped.
 */
package com.zaldaria.tm4j.automation.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response body of an automation results upload: the test cycle the results were saved in.
 */
@XmlRootElement
@XmlAccessorType
public class AutomationDTO {

    private TestCycleAutomationDTO testCycle;

    public TestCycleAutomationDTO getTestCycle() {
        return testCycle;
    }

    public void setTestCycle(TestCycleAutomationDTO testCycle) {
        this.testCycle = testCycle;
    }
}
