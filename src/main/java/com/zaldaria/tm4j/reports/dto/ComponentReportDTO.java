/*
 * Represents a component in report output, serialized through its public getters, with identity
 * fixed by the id so repeated query rows for one component merge in hashed collections.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A Jira component: the query gives its id, the name comes from Jira later. Equality uses the id
 * only; test cases without a component share the null id.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ComponentReportDTO {

    /**
     * Null marks the no-component bucket that isNone reports.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Alias of setId for projections that name the column componentId.
     */
    public void setComponentId(String id) {
        // Writes the same field as setId, so whichever runs last wins.
        this.id = id;
    }

    /**
     * Stands for test cases without a component, which Jira has no entry for.
     */
    @XmlTransient
    public boolean isNone() {
        // XmlTransient keeps this derived flag out of the XML output.
        return id == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ComponentReportDTO that = (ComponentReportDTO) o;
        // The name is ignored: a component with id 7 and no name equals one with id 7 and a name,
        // and two null ids are equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to stay consistent with equals.
        return Objects.hash(id);
    }
}
