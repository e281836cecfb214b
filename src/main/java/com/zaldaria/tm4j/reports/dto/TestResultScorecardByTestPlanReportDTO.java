/*
 * Builds the scorecard row for one test plan. create stores the given plan object as is, then adds
 * each per-status result row into the inherited effort and into a new execution summary built from
 * all statuses.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contain the Test Result Scorecard By Test Plan Report result.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultScorecardByTestPlanReportDTO extends TestResultScorecardByEntityReportDTO {

    /**
     * Has no initializer and no constructor sets it, so it stays null until setTestPlan or create
     * assigns it.
     */
    private TestPlanReportDTO testPlan;

    public static TestResultScorecardByTestPlanReportDTO create(TestPlanReportDTO testPlan,
            List<TestResultByTestPlanAndStatusReportDTO> resultsByTestPlanAndStatus, List<StatusReportDTO> allStatuses) {
        TestResultScorecardByTestPlanReportDTO dto = new TestResultScorecardByTestPlanReportDTO();
        // Keeps the caller's reference, so later changes to that plan object show in this row.
        dto.setTestPlan(testPlan);

        ExecutionSummaryReportDTO executionSummaryReportDTO = new ExecutionSummaryReportDTO(allStatuses);

        // Attached first because the loop sums into it through the getter.
        dto.setExecutionsSummary(executionSummaryReportDTO);

        resultsByTestPlanAndStatus.forEach(r -> {
            dto.getEffort().sum(r.getEffort());
            dto.getExecutionsSummary().sum(r);
        });
        return dto;
    }

    public TestPlanReportDTO getTestPlan() {
        return testPlan;
    }

    public void setTestPlan(TestPlanReportDTO testPlan) {
        this.testPlan = testPlan;
    }
}
