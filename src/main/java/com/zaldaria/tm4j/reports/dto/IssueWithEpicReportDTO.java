/*
 * Extends the issue with a nested epic that is itself an IssueReportDTO.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An issue together with the epic it belongs to.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class IssueWithEpicReportDTO extends IssueReportDTO {

    /**
     * Takes no part in equals or hashCode, which the parent bases on the id alone; null when no
     * epic is set.
     */
    private IssueReportDTO epic;

    public IssueReportDTO getEpic() {
        return epic;
    }

    public void setEpic(IssueReportDTO epic) {
        this.epic = epic;
    }
}
