/*
 * Holds the fields each entity scorecard shares: an effort total, an execution summary and an
 * issues summary. The effort object is created once and never replaced, so subclass builders add
 * into it, while the execution summary starts null and must be set before it is read.
 */
package com.zaldaria.tm4j.reports.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultScorecardByEntityReportDTO {

    private final EffortReportDTO effort = new EffortReportDTO();

    private ExecutionSummaryReportDTO executionsSummary;

    private IssuesSummaryReportDTO issues = new IssuesSummaryReportDTO();

    public EffortReportDTO getEffort() {
        return effort;
    }

    public ExecutionSummaryReportDTO getExecutionsSummary() {
        return executionsSummary;
    }

    public void setExecutionsSummary(ExecutionSummaryReportDTO executionsSummary) {
        this.executionsSummary = executionsSummary;
    }

    public IssuesSummaryReportDTO getIssues() {
        return issues;
    }

    public void setIssues(IssuesSummaryReportDTO issuesSummaryReportDTO) {
        this.issues = issuesSummaryReportDTO;
    }
}
