/*
 * Accumulates the totals for a scorecard. The constructor creates an empty effort, an execution
 * summary seeded with all statuses, and empty issue counts. Callers then add rows into these
 * through the getters and sumIssues.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contain the Totals for any Test Result Scorecard Report result.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultScorecardTotalsReportDTO {

    /**
     * Final and assigned once in the constructor, so every sum lands in the same three objects.
     */
    private final EffortReportDTO effort;
    private final ExecutionSummaryReportDTO executionsSummary;
    private final IssuesSummaryReportDTO issues;


    public TestResultScorecardTotalsReportDTO(List<StatusReportDTO> allStatuses) {
        this.effort = new EffortReportDTO();
        this.executionsSummary =  new ExecutionSummaryReportDTO(allStatuses);
        this.issues = new IssuesSummaryReportDTO();
    }

    public EffortReportDTO getEffort() {
        return effort;
    }

    public ExecutionSummaryReportDTO getExecutionsSummary() {
        return executionsSummary;
    }

    public IssuesSummaryReportDTO getIssues() {
        return issues;
    }

    /**
     * Open and closed counts are added separately; for example, open 2 and closed 1 plus open 3
     * and closed 0 gives open 5 and closed 1.
     */
    public void sumIssues(IssuesSummaryReportDTO issuesToSum) {
        issues.setOpen(issues.getOpen() + issuesToSum.getOpen());
        issues.setClosed(issues.getClosed() + issuesToSum.getClosed());
    }
}
