/*
 * Adds a folder and an effort summary to the StatusSummaryReportDTO fields. Unlike in
 * TestCasesCreatedByFolderDTO, the folder here is not transient, so JAXB writes it alongside
 * effort.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestResultByFolderAndStatusReportDTO extends StatusSummaryReportDTO {

    private FolderReportDTO folder;
    private EffortReportDTO effort;

    public EffortReportDTO getEffort() {
        return effort;
    }

    public void setEffort(EffortReportDTO effort) {
        this.effort = effort;
    }

    public FolderReportDTO getFolder() {
        return folder;
    }

    public void setFolder(FolderReportDTO folder) {
        this.folder = folder;
    }

}
