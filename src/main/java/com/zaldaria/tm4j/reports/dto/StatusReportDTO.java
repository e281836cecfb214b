/*
 * Carries a status for report output, filled through setters or the prefixed aliases. Bucketing
 * uses getKey, which returns only the name, while equals and hashCode compare name, i18nKey and
 * colour, so two statuses can share a key and still be unequal, for example the same name with
 * different colours. isRemaining splits statuses into open or completed by name alone.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A test case or test result status as reports show it. Equality uses name, i18nKey and colour,
 * the columns the report queries group statuses by.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class StatusReportDTO {

    /**
     * Matched exactly and case-sensitively, so a status whose name differs only in case counts as
     * completed.
     */
    private static final String IN_PROGRESS = "In Progress";
    private static final String NOT_EXECUTED = "Not Executed";

    private String name;
    private String i18nKey;
    private String color;
    /**
     * Index and projectId take no part in equality, so the same status from two projects with
     * equal name, key and colour is one entry in a set.
     */
    private Integer index;
    private Long projectId;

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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    /**
     * Alias of setName for projections that name the column statusName.
     */
    public void setStatusName(String name) {
        // Writes the same field as setName, so whichever runs last wins.
        this.name = name;
    }

    /**
     * Alias of setI18nKey for projections that name the column statusI18nKey.
     */
    public void setStatusI18nKey(String i18nKey) {
        // Writes the same field as setI18nKey, so whichever runs last wins.
        this.i18nKey = i18nKey;
    }

    /**
     * Identifies the status when results are bucketed by status; statuses are told apart by name.
     */
    @XmlTransient
    public String getKey() {
        // Excluded from XML; statuses with equal names share a bucket even when their colours
        // differ.
        return name;
    }

    /**
     * A result is still to be worked on while its status is In Progress or Not Executed; every
     * other status counts as completed. The names are matched exactly, as the tester progress
     * report does.
     */
    public boolean isRemaining() {
        // Calling equals on the constant makes a null name return false, meaning completed,
        // instead of throwing; Pass gives false and Not Executed gives true.
        return IN_PROGRESS.equals(name) || NOT_EXECUTED.equals(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        StatusReportDTO that = (StatusReportDTO) o;
        // Index and projectId are ignored, and nulls in any of the three fields compare equal to
        // nulls.
        return Objects.equals(name, that.name) && Objects.equals(i18nKey, that.i18nKey) && Objects.equals(color, that.color);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping hashed lookups consistent.
        return Objects.hash(name, i18nKey, color);
    }
}
