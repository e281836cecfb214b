/*
 * Holds a status, an environment, a user and a date string describing one environment result. The
 * date is kept as text, so any formatting happens before setDate, and every field starts null.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LastEnvironmentResultStatusReportDTO {
    private StatusReportDTO status;
    private EnvironmentReportDTO environment;
    private UserReportDTO user;
    /**
     * Unlike LastTestRunStatusReportDTO, this class defines no equals or hashCode, so instances
     * compare by identity.
     */
    private String date;

    public StatusReportDTO getStatus() {
        return status;
    }

    public void setStatus(StatusReportDTO status) {
        this.status = status;
    }

    public EnvironmentReportDTO getEnvironment() {
        return environment;
    }

    public void setEnvironment(EnvironmentReportDTO environment) {
        this.environment = environment;
    }

    public UserReportDTO getUser() {
        return user;
    }

    public void setUser(UserReportDTO user) {
        this.user = user;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
