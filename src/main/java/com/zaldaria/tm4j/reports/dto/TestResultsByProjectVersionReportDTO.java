/*
 * Groups per-status result summaries under one project version for report output. createForVersion
 * is the usual entry point: it sets the version, then converts each per-version-and-status entry
 * into a StatusSummaryReportDTO. The summaries are appended in input order to the results list
 * that every instance creates empty. With PUBLIC_MEMBER access, JAXB binds the public
 * getter/setter pairs, so version and results are the bound properties.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultsByProjectVersionReportDTO {

  /**
   * Starts as an empty object rather than null, but createForVersion replaces it with whatever the
   * caller passes, including null.
   */
  private ProjectVersionReportDTO version = new ProjectVersionReportDTO();

  private List<StatusSummaryReportDTO> results = new ArrayList<>();

  public List<StatusSummaryReportDTO> getResults() {
    return results;
  }

  public void setResults(List<StatusSummaryReportDTO> results) {
    this.results = results;
  }

  public static TestResultsByProjectVersionReportDTO createForVersion(ProjectVersionReportDTO projectVersionReportDTO,
      List<TestResultByProjectVersionAndStatusReportDTO> testResultByProjectVersionAndStatusReportDTOList) {

    TestResultsByProjectVersionReportDTO testResultsByProjectVersionReportDTO = new TestResultsByProjectVersionReportDTO();
    testResultsByProjectVersionReportDTO.setVersion(projectVersionReportDTO);

    // An empty input list leaves results empty; a null list throws NullPointerException here.
    testResultByProjectVersionAndStatusReportDTOList.forEach(
        byVersion ->
        {
          testResultsByProjectVersionReportDTO.getResults()
              .add(StatusSummaryReportDTO.createFor(byVersion));
        }
    );
    return testResultsByProjectVersionReportDTO;
  }

  public ProjectVersionReportDTO getVersion() {
    return version;
  }

  public void setVersion(ProjectVersionReportDTO version) {
    this.version = version;
  }
}
