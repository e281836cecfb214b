/*
 * Groups test results by one coverage target: an issue, a web link or a Confluence page. Each
 * factory sets exactly one of those three fields and leaves the other two null. It then calls
 * createResultsSummary, which converts every per-status row into a StatusSummaryReportDTO.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultsByCoverageReportDTO {
    /**
     * None of these three fields is initialized here; each factory fills only one of them.
     */
    private IssueReportDTO issue;
    private ConfluencePageReportDTO confluencePage;
    private WebLinkReportDTO webLink;
    private List<StatusSummaryReportDTO> results;

    /**
     * Only results gets a default, which is the list createResultsSummary appends to.
     */
    public TestResultsByCoverageReportDTO() {
        this.results = new ArrayList<>();
    }

    public List<StatusSummaryReportDTO> getResults() {
        return results;
    }

    public void setResults(List<StatusSummaryReportDTO> results) {
        this.results = results;
    }

    public IssueReportDTO getIssue() {
        return issue;
    }

    public void setIssue(IssueReportDTO issue) {
        this.issue = issue;
    }

    /**
     * Sets issue alone, so webLink and confluencePage stay null on this object.
     */
    public static TestResultsByCoverageReportDTO createForIssue(IssueReportDTO issue,
            List<TestResultByCoverageAndStatusReportDTO> results) {
        TestResultsByCoverageReportDTO dto = new TestResultsByCoverageReportDTO();
        dto.setIssue(issue);
        createResultsSummary(results, dto);
        return dto;
    }

    public static TestResultsByCoverageReportDTO createForWebLink(WebLinkReportDTO webLink,
            List<TestResultByCoverageAndStatusReportDTO> results) {
        TestResultsByCoverageReportDTO dto = new TestResultsByCoverageReportDTO();
        dto.setWebLink(webLink);
        createResultsSummary(results, dto);
        return dto;
    }

    public static TestResultsByCoverageReportDTO createForConfluencePage(ConfluencePageReportDTO confluencePage,
            List<TestResultByCoverageAndStatusReportDTO> results) {
        TestResultsByCoverageReportDTO dto = new TestResultsByCoverageReportDTO();
        dto.setConfluencePage(confluencePage);
        createResultsSummary(results, dto);
        return dto;
    }

    /**
     * Appends to the existing list instead of replacing it, adding one summary per row in list
     * order; an empty list adds nothing.
     */
    private static void createResultsSummary(List<TestResultByCoverageAndStatusReportDTO> results,
            TestResultsByCoverageReportDTO dto) {
        results.forEach(result ->
                dto.getResults().add(StatusSummaryReportDTO.createFor(result))
        );
    }

    public WebLinkReportDTO getWebLink() {
        return webLink;
    }

    public void setWebLink(WebLinkReportDTO webLink) {
        this.webLink = webLink;
    }

    public ConfluencePageReportDTO getConfluencePage() {
        return confluencePage;
    }

    public void setConfluencePage(ConfluencePageReportDTO confluencePage) {
        this.confluencePage = confluencePage;
    }
}
