/*
 * Holds one column of a test data row: the index is written as an attribute, and the name, value,
 * type and data set name are written as child elements passed through ExportCdataAdapter.
 */
package com.zaldaria.atm.fileimporter.elements;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Represents one column of data. One row of data can consist of different columns,
 * each TestDataElement represents one of those columns.
 */
public class TestDataElement {

    private Integer index;
    private String name;
    private String value;
    private String type;
    private String dataSetName;

    /**
     * Needed so the XML binding can build a column before filling it through the setters.
     */
    public TestDataElement() {
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * As an attribute, the index sits on the testData element itself; a null index is left out.
     */
    @XmlAttribute
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getDataSetName() {
        return dataSetName;
    }

    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }
}
