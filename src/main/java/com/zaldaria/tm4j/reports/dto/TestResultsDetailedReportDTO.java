/*
 * Root report element wrapping one detailed entry per test run. It has no value, so it uses the
 * JAXB default access of PUBLIC_MEMBER, binding the list through its getter/setter pair. The list
 * stays null until set.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestResultsDetailedReportDTO {

    private List<TestRunDetailedReportDTO> testRunsDetailReports;

    public List<TestRunDetailedReportDTO> getTestRunsDetailReports() {
        return testRunsDetailReports;
    }

    public void setTestRunsDetailReports(List<TestRunDetailedReportDTO> testRunsDetailReports) {
        this.testRunsDetailReports = testRunsDetailReports;
    }

}
