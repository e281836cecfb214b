/*
 * Coverage entry tying one issue, web link or Confluence page to its trace links. FIELD access
 * binds all four fields directly as the root report element. The trace links list is null until
 * set.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TraceabilityCoverageReportDTO {

  private IssueReportDTO issue;
  private WebLinkReportDTO webLink;
  private ConfluencePageReportDTO confluencePage;
  /**
   * Unlike in TraceabilityEpicReportDTO, there is no add method here; the whole list is replaced
   * through setTraceLinks.
   */
  private List<TraceLinkReportDTO> traceLinks;

  public IssueReportDTO getIssue() {
    return issue;
  }

  public void setIssue(IssueReportDTO issue) {
    this.issue = issue;
  }

  public List<TraceLinkReportDTO> getTraceLinks() {
    return traceLinks;
  }

  public void setTraceLinks(List<TraceLinkReportDTO> traceLinks) {
    this.traceLinks = traceLinks;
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
