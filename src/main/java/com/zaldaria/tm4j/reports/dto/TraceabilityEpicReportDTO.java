/*
 * Traceability entry for one epic, holding coverage entries for its issues and the epic's own
 * trace links. FIELD access binds all three fields directly. Both lists start null and are created
 * on first use by addIssue or addTraceLinks.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TraceabilityEpicReportDTO {

  private IssueReportDTO epic;

  private List<TraceabilityCoverageReportDTO> issues;

  private List<TraceLinkReportDTO> traceLinks;

  public IssueReportDTO getEpic() {
    return epic;
  }

  public void setEpic(IssueReportDTO epic) {
    this.epic = epic;
  }

  public List<TraceabilityCoverageReportDTO> getIssues() {
    return issues;
  }

  public void setIssues(List<TraceabilityCoverageReportDTO> issues) {
    this.issues = issues;
  }

  /**
   * Creates the list lazily, then appends even a null entry.
   */
  public void addIssue(TraceabilityCoverageReportDTO traceabilityIssue) {
    if (issues == null)
      issues = new ArrayList<>();

    issues.add(traceabilityIssue);
  }

  public List<TraceLinkReportDTO> getTraceLinks() {
    return traceLinks;
  }

  public void setTraceLinks(List<TraceLinkReportDTO> traceLinks) {
    this.traceLinks = traceLinks;
  }

  /**
   * The list is created before the null check, so addTraceLinks(null) turns a null traceLinks into
   * an empty list without adding anything.
   */
  public void addTraceLinks(List<TraceLinkReportDTO> tl) {
    if (traceLinks == null)
      traceLinks = new ArrayList<>();

    if (tl != null)
      traceLinks.addAll(tl);
  }
}
