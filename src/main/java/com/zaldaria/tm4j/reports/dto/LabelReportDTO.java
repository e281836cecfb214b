/*
 * Represents a label in report output, with identity by name, so repeated rows merge in hashed
 * collections.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Labels are told apart by name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LabelReportDTO {

    private String name;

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
        LabelReportDTO that = (LabelReportDTO) o;
        // Null names are equal, so all unnamed labels share one bucket.
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Hashes only the name, consistent with equals; renaming an instance while it is in a
        // HashSet strands it.
        return Objects.hash(name);
    }
}
