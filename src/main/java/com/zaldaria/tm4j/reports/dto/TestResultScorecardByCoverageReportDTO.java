/*
 * Builds a scorecard for one coverage target: an issue, a page, a web link, or none. Each
 * createFor method sets at most one target and then calls createSummary, which installs an
 * execution summary over all statuses and adds in every row's effort and counts. getKey picks the
 * target, and equals and hashCode compare scorecards by it alone.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultScorecardByCoverageReportDTO extends TestResultScorecardByEntityReportDTO {

    private IssueReportDTO issue;

    private ConfluencePageReportDTO confluencePage;

    private WebLinkReportDTO webLink;

    public IssueReportDTO getIssue() {
        return issue;
    }

    public void setIssue(IssueReportDTO issue) {
        this.issue = issue;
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

    public static TestResultScorecardByCoverageReportDTO createForIssue(
            IssueReportDTO issue,
            List<TestResultByCoverageAndStatusReportDTO> resultsByCoverageAndStatus,
            List<StatusReportDTO> allStatuses
    ) {
        TestResultScorecardByCoverageReportDTO dto = new TestResultScorecardByCoverageReportDTO();
        dto.setIssue(issue);
        createSummary(resultsByCoverageAndStatus, allStatuses, dto);

        return dto;
    }

    /**
     * Sets no target, so getKey returns null: any two scorecards made here are equal and hash to
     * 0.
     */
    public static TestResultScorecardByCoverageReportDTO createForNone(
            List<TestResultByCoverageAndStatusReportDTO> resultsByCoverageAndStatus,
            List<StatusReportDTO> allStatuses
    ) {
        TestResultScorecardByCoverageReportDTO dto = new TestResultScorecardByCoverageReportDTO();
        createSummary(resultsByCoverageAndStatus, allStatuses, dto);
        return dto;
    }

    public static TestResultScorecardByCoverageReportDTO createForWebLink(
            WebLinkReportDTO webLink,
            List<TestResultByCoverageAndStatusReportDTO> resultsByCoverageAndStatus,
            List<StatusReportDTO> allStatuses
    ) {
        TestResultScorecardByCoverageReportDTO dto = new TestResultScorecardByCoverageReportDTO();
        dto.setWebLink(webLink);
        createSummary(resultsByCoverageAndStatus, allStatuses, dto);
        return dto;
    }

    public static TestResultScorecardByCoverageReportDTO createForConfluencePage(
            ConfluencePageReportDTO confluencePage,
            List<TestResultByCoverageAndStatusReportDTO> resultsByCoverageAndStatus,
            List<StatusReportDTO> allStatuses
    ) {
        TestResultScorecardByCoverageReportDTO dto = new TestResultScorecardByCoverageReportDTO();
        dto.setConfluencePage(confluencePage);
        createSummary(resultsByCoverageAndStatus, allStatuses, dto);
        return dto;
    }

    private static void createSummary(List<TestResultByCoverageAndStatusReportDTO> resultsByCoverageAndStatus, List<StatusReportDTO> allStatuses, TestResultScorecardByCoverageReportDTO dto) {
        // Installed before the loop because the inherited summary field starts null and the loop
        // reads it through the getter.
        ExecutionSummaryReportDTO executionSummaryReportDTO = new ExecutionSummaryReportDTO(allStatuses);
        dto.setExecutionsSummary(executionSummaryReportDTO);

        resultsByCoverageAndStatus.forEach(r -> {
            // Calls sum on the base class's single final effort object and keeps no return value,
            // so the running total lives in that object.
            dto.getEffort().sum(r.getEffort());
            dto.getExecutionsSummary().sum(r);
        });
    }

    /**
     * Marked transient so JAXB does not write the key, which only repeats one of the target fields
     * already bound.
     */
    @XmlTransient
    public Object getKey() {
        // Checked in fixed order: with both an issue and a web link set, the issue wins; with none
        // set, the result is null.
        if (issue != null) {
            return issue;
        } else if (confluencePage != null) {
            return confluencePage;
        } else {
            return webLink;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TestResultScorecardByCoverageReportDTO that = (TestResultScorecardByCoverageReportDTO) o;
        // Delegates to the target's own equals; two null keys count as equal.
        return getKey() != null ? getKey().equals(that.getKey()) : that.getKey() == null;
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, matching equals for scorecards with no target.
        return getKey() != null ? getKey().hashCode() : 0;
    }
}
