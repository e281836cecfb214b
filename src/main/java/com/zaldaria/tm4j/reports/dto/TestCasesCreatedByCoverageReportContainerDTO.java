/*
 * Extends StatusSummaryReportDTO with four lists of TestCasesCreatedByCoverageReportDTO groups,
 * named for no coverage, issues, Confluence pages and web links. Each list starts null and is
 * replaced wholesale by its setter; nothing here adds single entries or checks that a group
 * appears in only one list. The annotation's default access, PUBLIC_MEMBER, makes JAXB read and
 * write these lists through their public getter and setter pairs.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByCoverageReportContainerDTO extends StatusSummaryReportDTO {

    /**
     * Groups with no coverage reference; the other three lists are split by the kind of reference.
     */
    private List<TestCasesCreatedByCoverageReportDTO> testCasesNoCoverage;
    private List<TestCasesCreatedByCoverageReportDTO> testCasesByIssue;
    private List<TestCasesCreatedByCoverageReportDTO> testCasesByConfluence;
    private List<TestCasesCreatedByCoverageReportDTO> testCasesByWeb;

    public List<TestCasesCreatedByCoverageReportDTO> getTestCasesByIssue() {
        return testCasesByIssue;
    }

    public void setTestCasesByIssue(List<TestCasesCreatedByCoverageReportDTO> testCasesByIssue) {
        this.testCasesByIssue = testCasesByIssue;
    }

    public List<TestCasesCreatedByCoverageReportDTO> getTestCasesByConfluence() {
        return testCasesByConfluence;
    }

    public void setTestCasesByConfluence(List<TestCasesCreatedByCoverageReportDTO> testCasesByConfluence) {
        this.testCasesByConfluence = testCasesByConfluence;
    }

    public List<TestCasesCreatedByCoverageReportDTO> getTestCasesByWeb() {
        return testCasesByWeb;
    }

    public void setTestCasesByWeb(List<TestCasesCreatedByCoverageReportDTO> testCasesByWeb) {
        this.testCasesByWeb = testCasesByWeb;
    }

    public List<TestCasesCreatedByCoverageReportDTO> getTestCasesNoCoverage() {
        return testCasesNoCoverage;
    }

    public void setTestCasesNoCoverage(List<TestCasesCreatedByCoverageReportDTO> testCasesNoCoverage) {
        this.testCasesNoCoverage = testCasesNoCoverage;
    }

}
