/*
 * Holds a test plan's key and display name for reports.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Test plans are told apart by key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestPlanReportDTO {

    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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
        TestPlanReportDTO that = (TestPlanReportDTO) o;
        // The name is not compared, so a plan seen twice with differing names counts once, and two
        // plans with null keys are equal.
        return Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        // Hashes the key only, matching equals, so the name can change while the plan sits in a
        // HashSet.
        return Objects.hash(key);
    }
}
