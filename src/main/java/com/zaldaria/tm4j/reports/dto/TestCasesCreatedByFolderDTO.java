/*
 * Adds a folder to the StatusSummaryReportDTO fields; @XmlTransient on getFolder drops that
 * property from JAXB output, leaving it for Java callers only.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByFolderDTO extends StatusSummaryReportDTO {

    private FolderReportDTO folder;

    @XmlTransient
    public FolderReportDTO getFolder() {
        return folder;
    }

    public void setFolder(FolderReportDTO folder) {
        this.folder = folder;
    }

}
