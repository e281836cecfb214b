/*
 * Carries a priority for report output, filled through the plain setters or the prefixed aliases
 * and serialized through the public getters. Unlike most report types here, its identity covers
 * every field, so two priorities are equal only when id, name, key, colour and icon all match.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A test case priority, or a Jira issue priority with its colour and icon.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class PriorityDTO {

    private Integer id;
    private String name;
    /**
     * Key for looking up a translated name.
     */
    private String i18nKey;
    private String color;
    private String iconUrl;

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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Alias of setId for projections that name the column priorityId.
     */
    public void setPriorityId(Integer id) {
        // Writes the same field as setId, so whichever runs last wins.
        this.id = id;
    }

    /**
     * Alias of setName for projections that name the column priorityName.
     */
    public void setPriorityName(String name) {
        // Writes the same field as setName, so whichever runs last wins.
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PriorityDTO that = (PriorityDTO) o;
        // Two priorities with id 2 and name High, only one of which has a colour, are unequal, so
        // a set keeps both; fill every field before using instances as keys.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(i18nKey, that.i18nKey) && Objects.equals(color, that.color) && Objects.equals(iconUrl, that.iconUrl);
    }

    @Override
    public int hashCode() {
        // The hash covers the same five fields, so changing any of them while the instance is in a
        // hashed collection breaks lookups.
        return Objects.hash(id, name, i18nKey, color, iconUrl);
    }
}
