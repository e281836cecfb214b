/*
 * Represents a test environment in report output by name alone, so rows that repeat a name merge
 * in hashed collections.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Environments are told apart by name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class EnvironmentReportDTO {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Alias of setName for projections that name the column environmentName.
     */
    public void setEnvironmentName(String name) {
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
        EnvironmentReportDTO that = (EnvironmentReportDTO) o;
        // Two environments with null names are equal, so all unnamed ones fall into one bucket.
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the name alone to match equals.
        return Objects.hash(name);
    }
}
