/*
 * JAXB root element for the test cycle an upload created. It carries its id, its key and the url
 * of its page. With the default PUBLIC_MEMBER access, these are mapped through their getter and
 * setter pairs.
 */
package com.zaldaria.tm4j.automation.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The test cycle created by an automation upload, with the url of its page.
 */
@XmlRootElement
@XmlAccessorType
public class TestCycleAutomationDTO {

    private Integer id;

    private String key;

    private String url;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
