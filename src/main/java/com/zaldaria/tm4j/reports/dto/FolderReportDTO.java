/*
 * Represents a folder in report output, linked to its project and to the project id of the test
 * cases grouped under it. Values arrive through setters, some from query rows and some set later
 * for display. XML output uses the public getters, except the test case project id, which is kept
 * out of it.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A folder. Equality uses the folder id and the project of its test cases, so test cases without
 * a folder are grouped per project; index and path are set later and stay out of it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class FolderReportDTO {

    private Integer id;
    private String name;
    /**
     * Boxed, so it can hold null.
     */
    private Integer parentId;
    private Integer index;
    /**
     * Filled after the folder is created and left out of equality, so setting it never moves the
     * folder to another hash bucket.
     */
    private String fullPath;
    private ProjectReportDTO project;
    /**
     * Part of identity but not of the XML output; see the XmlTransient getter.
     */
    private Long testCaseProjectId;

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

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public ProjectReportDTO getProject() {
        return project;
    }

    public void setProject(ProjectReportDTO project) {
        this.project = project;
    }

    /**
     * Excluded from XML, so serialized folders show the project object but not this id.
     */
    @XmlTransient
    public Long getTestCaseProjectId() {
        return testCaseProjectId;
    }

    public void setTestCaseProjectId(Long testCaseProjectId) {
        this.testCaseProjectId = testCaseProjectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FolderReportDTO that = (FolderReportDTO) o;
        // A null folder id with project 10 and a null folder id with project 20 are different
        // folders, while two rows of folder 5 with project 10 merge even when their paths differ.
        return Objects.equals(id, that.id) && Objects.equals(testCaseProjectId, that.testCaseProjectId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, keeping hashed lookups consistent.
        return Objects.hash(id, testCaseProjectId);
    }
}
