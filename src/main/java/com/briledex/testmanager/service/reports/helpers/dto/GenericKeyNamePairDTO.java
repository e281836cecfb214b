/*
 * Stores a key and a display name as a plain JAXB bean mapped through its public getters and
 * setters; both strings stay null until set, and nothing here checks or trims them.
 */
package com.briledex.testmanager.service.reports.helpers.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Key and name of a test case, test run or test plan offered by the report filter pickers.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class GenericKeyNamePairDTO {

    private String key;

    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
