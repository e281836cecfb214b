/*
 * Holds one test plan's row in a status summary report: the inherited StatusSummaryReportDTO
 * fields plus the test plan and its effort. Both added fields start null, and JAXB binds the
 * public getter and setter pairs.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultByTestPlanAndStatusReportDTO extends StatusSummaryReportDTO {

    private TestPlanReportDTO testPlan;

    private EffortReportDTO effort;

    public EffortReportDTO getEffort() {
        return effort;
    }

    public void setEffort(EffortReportDTO effort) {
        this.effort = effort;
    }

    public TestPlanReportDTO getTestPlan() {
        return testPlan;
    }

    public void setTestPlan(TestPlanReportDTO testPlan) {
        this.testPlan = testPlan;
    }
}
