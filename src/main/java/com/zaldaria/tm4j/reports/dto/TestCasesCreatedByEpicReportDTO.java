/*
 * Pairs an epic, held as an IssueReportDTO, with the TestCasesCreatedByEpicDTO rows grouped under
 * it; both start null, and JAXB binds them through their public getter and setter pairs.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByEpicReportDTO {

    private IssueReportDTO epic;
    private List<TestCasesCreatedByEpicDTO> testCases;

    public IssueReportDTO getEpic() {
        return epic;
    }

    public void setEpic(IssueReportDTO epic) {
        this.epic = epic;
    }

    public List<TestCasesCreatedByEpicDTO> getTestCases() {
        return testCases;
    }

    public void setTestCases(List<TestCasesCreatedByEpicDTO> testCases) {
        this.testCases = testCases;
    }

}
