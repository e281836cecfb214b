/*
 * Binds the test script of a test case: its type as an attribute, its details through
 * ExportCdataAdapter, and its steps as step elements inside a steps wrapper.
 */
package com.zaldaria.atm.fileimporter.elements;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * XML element that represents the Test Script.
 */
public class TestScriptElement {

    private String type;
    private String details;

    // Can contain 0 or more step elements
    private List<TestScriptStepElement> steps;

    @XmlAttribute
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * The list starts null, so no steps wrapper is written until a list is set, while an empty
     * list writes an empty steps element.
     */
    @XmlElementWrapper(name = "steps")
    @XmlElement(name = "step")
    public List<TestScriptStepElement> getSteps() {
        return steps;
    }

    public void setSteps(List<TestScriptStepElement> steps) {
        this.steps = steps;
    }

}
