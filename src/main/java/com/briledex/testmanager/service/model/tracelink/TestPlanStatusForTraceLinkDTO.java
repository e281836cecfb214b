/*
 * Holds a test plan status's name, i18n key and color for trace-link output, serialised by field
 * under those three names.
 */
package com.briledex.testmanager.service.model.tracelink;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A test plan status in the trace-link views. setTestPlanStatusName and setStatusColor are the
 * aliases the DAO projections use for name and color.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestPlanStatusForTraceLinkDTO {

    private String name;
    private String i18nKey;
    private String color;

    public TestPlanStatusForTraceLinkDTO() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTestPlanStatusName(String testPlanStatusName) {
        this.name = testPlanStatusName;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    /**
     * Has no alias, so a projection must use the name i18nKey to fill it.
     */
    public void setI18nKey(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * The same alias the other status holders use, writing color.
     */
    public void setStatusColor(String statusColor) {
        this.color = statusColor;
    }
}
