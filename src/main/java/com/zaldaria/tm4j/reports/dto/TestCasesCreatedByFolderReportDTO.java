package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByFolderReportDTO implements Comparable<TestCasesCreatedByFolderReportDTO> {

    private FolderReportDTO folder;
    private List<TestCasesCreatedByFolderDTO> testCases;
    private Long projectId;

    public FolderReportDTO getFolder() {
        return folder;
    }

    public void setFolder(FolderReportDTO folder) {
        this.folder = folder;
    }

    public List<TestCasesCreatedByFolderDTO> getTestCases() {
        return testCases;
    }

    public void setTestCases(List<TestCasesCreatedByFolderDTO> testCases) {
        this.testCases = testCases;
    }

    /**
     * Sorts by folder index in ascending order. Two null indexes compare equal. A null index on this side sorts first; otherwise a
     * null index on the other side sorts last.
     */
    @Override
    public int compareTo(TestCasesCreatedByFolderReportDTO o) {
        if(folder.getIndex() == null){ return o.getFolder().getIndex() == null ? 0 : -1; }
        if(o.getFolder().getIndex() == null){ return 1; }
        return folder.getIndex().compareTo(o.getFolder().getIndex());
    }

    /**
     * XmlTransient keeps the project ID out of the XML, so only Java callers can read it.
     */
    @XmlTransient
    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
}
