/*
 * Wraps one test data row, whose columns are written as testData elements inside a testDataColumns
 * element.
 */
package com.zaldaria.atm.fileimporter.elements;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class TestDataWrapperElement {

    /**
     * Starts empty, so a row with no columns still writes an empty testDataColumns element.
     */
    private List<TestDataElement> testData = new ArrayList<>();

    public TestDataWrapperElement() {
    }

    @XmlElementWrapper(name = "testDataColumns")
    @XmlElement(name = "testData")
    public List<TestDataElement> getTestData() {
        return testData;
    }

    public void setTestData(List<TestDataElement> testData) {
        this.testData = testData;
    }
}
