/*
 * Adds a user to the StatusSummaryReportDTO fields; @XmlTransient on getUser keeps that property
 * out of JAXB output.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByUserDTO extends StatusSummaryReportDTO {

    private UserReportDTO user;

    @XmlTransient
    public UserReportDTO getUser() {
        return user;
    }

    public void setUser(UserReportDTO user) {
        this.user = user;
    }

}
