/*
 * Describes one row of the coverage report: a test case id together with the issue, Confluence
 * page or web link through which it was reached, on top of the status summary inherited from
 * StatusSummaryReportDTO. All four getters are marked transient, so none of these fields reaches
 * the XML or JSON output; they serve only to group and count rows.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One test case and trace link row of the coverage report. Rows are equal when they are for the
 * same test case, so a test case counts once for each issue, page or link it covers.
 */
@XmlRootElement
@XmlAccessorType
public class TestCasesCreatedByCoverageDTO extends StatusSummaryReportDTO {

    private IssueReportDTO issue;
    private ConfluencePageReportDTO confluencePage;
    private WebLinkReportDTO webLink;
    private Integer id;

    @XmlTransient
    public IssueReportDTO getIssue() {
        return issue;
    }

    public void setIssue(IssueReportDTO issue) {
        this.issue = issue;
    }

    @XmlTransient
    public ConfluencePageReportDTO getConfluencePage() {
        return confluencePage;
    }

    public void setConfluencePage(ConfluencePageReportDTO confluencePage) {
        this.confluencePage = confluencePage;
    }

    @XmlTransient
    public WebLinkReportDTO getWebLink() {
        return webLink;
    }

    public void setWebLink(WebLinkReportDTO webLink) {
        this.webLink = webLink;
    }

    @XmlTransient
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TestCasesCreatedByCoverageDTO that = (TestCasesCreatedByCoverageDTO) o;
        // Only id is compared, so rows for test case 7 reached through two different issues are
        // equal, and two rows with a null id are equal as well.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
