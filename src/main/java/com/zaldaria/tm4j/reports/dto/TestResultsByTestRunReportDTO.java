/*
 * Groups per-status result summaries under one test run for report output. createForTestRun sets
 * the run, then converts each run-and-status entry through StatusSummaryReportDTO.createFor. Each
 * summary is appended to the results list that every instance starts with empty. PUBLIC_MEMBER
 * access binds the public testRun and results getter/setter pairs.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultsByTestRunReportDTO {

  /**
   * Null until createForTestRun or setTestRun assigns it.
   */
  private TestRunReportDTO testRun;

  private List<StatusSummaryReportDTO> results = new ArrayList<>();

  public List<StatusSummaryReportDTO> getResults() {
    return results;
  }

  public void setResults(List<StatusSummaryReportDTO> results) {
    this.results = results;
  }

  public static TestResultsByTestRunReportDTO createForTestRun(TestRunReportDTO testRun, List<TestResultByTestRunAndStatusReportDTO> runsByStatus) {
    TestResultsByTestRunReportDTO testRunReportDTO = new TestResultsByTestRunReportDTO();
    testRunReportDTO.setTestRun(testRun);

    // Input order is kept; an empty list gives empty results, and a null list throws
    // NullPointerException.
    runsByStatus.forEach(
        envByStatus ->
        {
          testRunReportDTO.getResults()
              .add(StatusSummaryReportDTO.createFor(envByStatus));
        }
    );
    return testRunReportDTO;
  }

  public TestRunReportDTO getTestRun() {
    return testRun;
  }

  public void setTestRun(TestRunReportDTO testRun) {
    this.testRun = testRun;
  }
}
