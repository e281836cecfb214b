/*
 * Groups test cases under one coverage target, held in three independent nullable references to an
 * issue, a Confluence page and a web link, plus the TestCasesCreatedByCoverageDTO rows under it.
 * No code here limits a group to one reference, and every field is null until set. JAXB binds all
 * four through their public getter and setter pairs, the annotation's default access.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByCoverageReportDTO {

    private IssueReportDTO issue;
    private ConfluencePageReportDTO confluencePage;
    private WebLinkReportDTO webLink;
    private List<TestCasesCreatedByCoverageDTO> testCases;

    public IssueReportDTO getIssue() {
        return issue;
    }

    public void setIssue(IssueReportDTO issue) {
        this.issue = issue;
    }

    public ConfluencePageReportDTO getConfluencePage() {
        return confluencePage;
    }

    public void setConfluencePage(ConfluencePageReportDTO confluencePage) {
        this.confluencePage = confluencePage;
    }

    public WebLinkReportDTO getWebLink() {
        return webLink;
    }

    public void setWebLink(WebLinkReportDTO webLink) {
        this.webLink = webLink;
    }

    public List<TestCasesCreatedByCoverageDTO> getTestCases() {
        return testCases;
    }

    public void setTestCases(List<TestCasesCreatedByCoverageDTO> testCases) {
        this.testCases = testCases;
    }

}
