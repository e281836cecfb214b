/*
 * Represents a version in report output, with identity fixed by its string id.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Jira version: the query gives its id, the name comes from Jira later.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProjectVersionReportDTO {

    private String id;
    /**
     * Filled after creation; takes no part in equality.
     */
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProjectVersionReportDTO that = (ProjectVersionReportDTO) o;
        // The name is ignored, so a version matches itself before and after it is named; two null
        // ids are equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to stay consistent with equals.
        return Objects.hash(id);
    }
}
