/*
 * Holds a test run's id together with its status's name, i18n key and color for trace-link output.
 * The output keys are the four field names, never the alias names.
 */
package com.briledex.testmanager.service.model.tracelink;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A test run status in the trace-link views. The DAO projections fill it through the testRun*
 * aliases and setStatusColor, which write the same fields as the plain setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunStatusForTraceLinkDTO {

    private Integer id;
    private String name;
    private String i18nKey;
    private String color;

    /**
     * The no-argument constructor lets a bean projection create the object before it calls the
     * setters.
     */
    public TestRunStatusForTraceLinkDTO() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Writes id, so an id projected as testRunId ends up in the same field.
     */
    public void setTestRunId(Integer testRunId) {
        this.id = testRunId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTestRunStatusName(String testRunStatusName) {
        this.name = testRunStatusName;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public void setI18nKey(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    public void setTestRunI18nKey(String testRunI18nKey) {
        this.i18nKey = testRunI18nKey;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Two aliases write color, so a projection that sets both testRunColor and statusColor keeps
     * whichever setter runs last.
     */
    public void setTestRunColor(String testRunColor) {
        this.color = testRunColor;
    }

    public void setStatusColor(String statusColor) {
        this.color = statusColor;
    }
}
