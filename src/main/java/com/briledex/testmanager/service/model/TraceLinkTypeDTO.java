/*
 * Holds only a link type's name and has no @XmlRootElement, so it is bound as a value nested in
 * another object.
 */
package com.briledex.testmanager.service.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The type of a trace link as the trace-link views show it. setTraceLinkTypeName is the alias the
 * DAO projections use and writes the same field as setName.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TraceLinkTypeDTO {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * No getter matches this name, so the alias only takes input and the value is serialised under
     * name.
     */
    public void setTraceLinkTypeName(String traceLinkTypeName) {
        this.name = traceLinkTypeName;
    }
}
