/*
 * Holds the scorecard rows and one totals object computed over them. calculateTotals adds each
 * row's effort, execution summary and issue counts into the totals, then derives status
 * percentages from the summed counts.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;
import java.util.function.Consumer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultScorecardReportDTO {

    private List data;
    private TestResultScorecardTotalsReportDTO totals;

    public List getData() {
        return data;
    }

    public void setData(List data) {
        this.data = data;
    }

    public TestResultScorecardTotalsReportDTO getTotals() {
        return totals;
    }

    @SuppressWarnings("unchecked")
    public void calculateTotals(List results, List<StatusReportDTO> allStatuses) {
        // A fresh totals object is made on every call, so calling again recomputes the totals
        // instead of adding on top of earlier ones.
        this.totals = new TestResultScorecardTotalsReportDTO(allStatuses);

        // Each element of the untyped list is treated as a scorecard row; an element of any other
        // type throws ClassCastException when it is reached.
        results.forEach((Consumer<TestResultScorecardByEntityReportDTO>) result -> {
            totals.getEffort().sum(result.getEffort());
            totals.getExecutionsSummary().sum(result.getExecutionsSummary());
            totals.sumIssues(result.getIssues());
        });

        // Runs after the loop so the percentages are based on the final counts.
        StatusSummaryReportDTO.addPercentages(totals.getExecutionsSummary().getResults());
    }
}
