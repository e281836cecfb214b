/*
 * Holds a status's name, i18n key and color for trace-link output. Each value has one field and
 * one getter, so the output keys are name, i18nKey and color whichever setter filled them.
 */
package com.briledex.testmanager.service.model.tracelink;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A test case or test result status in the trace-link views. The setStatus* setters are the
 * aliases some DAO projections use; they write the same fields as setName, setI18nKey and
 * setColor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StatusForTraceLinkDTO {

    private String name;
    private String i18nKey;
    private String color;

    /**
     * The no-argument constructor lets a bean projection create the object before it calls the
     * setters.
     */
    public StatusForTraceLinkDTO() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Writes the same field as setName, so whichever of the two runs last wins.
     */
    public void setStatusName(String statusName) {
        this.name = statusName;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public void setI18nKey(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    public void setStatusI18nKey(String statusI18nKey) {
        this.i18nKey = statusI18nKey;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setStatusColor(String statusColor) {
        this.color = statusColor;
    }
}
