/*
 * Pairs a user with the list of TestCasesCreatedByUserDTO summaries grouped under it. Unlike in
 * those entries, the user here has no @XmlTransient, so JAXB writes it through the public getter.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByUserReportDTO {

    private UserReportDTO user;
    private List<TestCasesCreatedByUserDTO> testCases;

    public UserReportDTO getUser() {
        return user;
    }

    public void setUser(UserReportDTO user) {
        this.user = user;
    }

    public List<TestCasesCreatedByUserDTO> getTestCases() {
        return testCases;
    }

    public void setTestCases(List<TestCasesCreatedByUserDTO> testCases) {
        this.testCases = testCases;
    }

}
