/*
 * JAXB bean for one issue in the exported XML. The key is written as a plain element, and the
 * summary goes through ExportCdataAdapter so free text keeps its markup characters.
 */
package com.zaldaria.atm.fileimporter.elements;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A Jira issue covered by the test case, found by its key on import.
 */
public class IssueElement {

    private String key;
    private String summary;

    @XmlElement
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * JAXB maps this class through its getters, so the adapter goes on the getter rather than on
     * the field.
     */
    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
