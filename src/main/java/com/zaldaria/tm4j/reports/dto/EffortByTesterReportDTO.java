/*
 * Attaches a user to the effort figures inherited from EffortReportDTO.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class EffortByTesterReportDTO extends EffortReportDTO {

    /**
     * Null until set; written to XML as a nested element through the public getter.
     */
    private UserReportDTO user;

    public UserReportDTO getUser() {
        return user;
    }

    public void setUser(UserReportDTO user) {
        this.user = user;
    }
}
