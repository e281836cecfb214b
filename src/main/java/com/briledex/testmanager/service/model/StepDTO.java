/*
 * One script step with its description, test data, expected result and the key of its test case,
 * all bound as fields.
 */
package com.briledex.testmanager.service.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class StepDTO {
    public String description;
    public String testData;
    public String expectedResult;
    public String testCaseKey;
}
