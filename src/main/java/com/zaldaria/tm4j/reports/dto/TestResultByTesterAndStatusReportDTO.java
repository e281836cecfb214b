/*
 * Holds one tester's row in a status summary report: the inherited status fields plus the user and
 * that user's effort.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultByTesterAndStatusReportDTO extends StatusSummaryReportDTO {

    /**
     * Starts as an empty user, so getUser returns a non-null object unless setUser is given null.
     */
    private UserReportDTO user = new UserReportDTO();

    private EffortReportDTO effort;

    public UserReportDTO getUser() {
        return user;
    }

    public void setUser(UserReportDTO user) {
        this.user = user;
    }

    public EffortReportDTO getEffort() {
        return effort;
    }

    public void setEffort(EffortReportDTO effort) {
        this.effort = effort;
    }
}
