/*
 * JAXB bean for one test case parameter in the exported XML. Only name and defaultValue pass
 * through ExportCdataAdapter, since they hold free text. The index is a plain number and needs no
 * CDATA.
 */
package com.zaldaria.atm.fileimporter.elements;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One parameter of a parameterized test case. index is written as an attribute, name and default
 * value as child elements.
 */
public class TestCaseParameterElement {

    /**
     * Boxed, so an index that is not set stays null and JAXB writes no index attribute.
     */
    private Integer index;
    private String name;
    private String defaultValue;

    @XmlAttribute
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * Name and default value are both free text, so each is wrapped in a CDATA section on export.
     */
    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
