/*
 * Holds one picker choice bound by field as id, name and i18nKey; a field whose alias the
 * projection does not select stays null.
 */
package com.briledex.testmanager.service.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One choice of a picker list. Filled by QueryDSL bean projections, whose aliases must match the
 * setters; values with no text of their own (user keys, component ids) come as the name alone.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SelectItemDTO {

    private Integer id;
    private String name;
    /**
     * Stays null for the name-only choices, so whoever shows a choice cannot count on it being
     * set.
     */
    private String i18nKey;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public void setI18nKey(String i18nKey) {
        this.i18nKey = i18nKey;
    }
}
