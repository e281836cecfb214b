/*
 * Groups per-status result summaries under one test plan for report output. createForTestPlan sets
 * the plan, then converts each plan-and-status entry through StatusSummaryReportDTO.createFor.
 * Each converted summary is appended in input order to the results list that every instance starts
 * with empty. PUBLIC_MEMBER access binds the public getter/setter pairs testPlan and results.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultsByTestPlanReportDTO {

  /**
   * Unlike results, this starts null and stays null unless createForTestPlan or setTestPlan
   * assigns it.
   */
  private TestPlanReportDTO testPlan;

  private List<StatusSummaryReportDTO> results = new ArrayList<>();

  public List<StatusSummaryReportDTO> getResults() {
    return results;
  }

  public void setResults(List<StatusSummaryReportDTO> results) {
    this.results = results;
  }

  public TestPlanReportDTO getTestPlan() {
    return testPlan;
  }

  public void setTestPlan(TestPlanReportDTO testPlan) {
    this.testPlan = testPlan;
  }

  public static TestResultsByTestPlanReportDTO createForTestPlan(TestPlanReportDTO testPlan, List<TestResultByTestPlanAndStatusReportDTO> plansByStatus) {
    TestResultsByTestPlanReportDTO testPlanReportDTO = new TestResultsByTestPlanReportDTO();
    testPlanReportDTO.setTestPlan(testPlan);

    // Two input entries give two summaries in the same order; a null list throws
    // NullPointerException at forEach.
    plansByStatus.forEach(
        planByStatus ->
        {
          testPlanReportDTO.getResults()
              .add(StatusSummaryReportDTO.createFor(planByStatus));
        }
    );
    return testPlanReportDTO;
  }

}
