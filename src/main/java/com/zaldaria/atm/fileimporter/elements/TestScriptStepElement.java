/*
 * Binds one script step: its index is an attribute, and its description, test data and expected
 * result are child elements passed through ExportCdataAdapter. Step-level custom fields go under a
 * customFields wrapper, and the type is held only in memory.
 */
package com.zaldaria.atm.fileimporter.elements;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class TestScriptStepElement {

    private Integer index;
    private String description;
    private String testData;
    private String expectedResult;
    /**
     * Starts empty, so every exported step writes a customFields element even when it has no
     * fields; passing null to the setter removes that element.
     */
    private List<CustomFieldElement> customFields = new ArrayList<>();

    // Not written to the XML
    private String type;

    public TestScriptStepElement() {
    }

    /**
     * Written as an attribute of each step element; a null index is omitted.
     */
    @XmlAttribute
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * Transient, so a step read from XML has a null type until code sets it.
     */
    @XmlTransient
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getTestData() {
        return testData;
    }

    public void setTestData(String testData) {
        this.testData = testData;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getExpectedResult() {
        return expectedResult;
    }

    public void setExpectedResult(String expectedResult) {
        this.expectedResult = expectedResult;
    }

    @XmlElementWrapper(name = "customFields")
    @XmlElement(name = "customField")
    public List<CustomFieldElement> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomFieldElement> customFields) {
        this.customFields = customFields;
    }

}
