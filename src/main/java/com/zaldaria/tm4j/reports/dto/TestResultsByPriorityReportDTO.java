/*
 * Groups test results for one priority. createForPriority stores the given priority, then appends
 * one StatusSummaryReportDTO per per-status row, in list order.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultsByPriorityReportDTO {
    private PriorityDTO priority;
    private List<StatusSummaryReportDTO> results;

    /**
     * The factory overwrites this default priority, while the empty list is what it appends to.
     */
    public TestResultsByPriorityReportDTO() {
        this.priority = new PriorityDTO();
        this.results = new ArrayList<>();
    }

    public List<StatusSummaryReportDTO> getResults() {
        return results;
    }

    public void setResults(List<StatusSummaryReportDTO> results) {
        this.results = results;
    }

    public static TestResultsByPriorityReportDTO createForPriority(PriorityDTO priorityDTO,
            List<TestResultByPriorityAndStatusReportDTO> testResultByIterationAndStatusReportDTOList) {
        TestResultsByPriorityReportDTO testResultsByPriorityReportDTO = new TestResultsByPriorityReportDTO();
        testResultsByPriorityReportDTO.setPriority(priorityDTO);
        // Here the lambda parameter is a result row, not a priority; an empty list leaves results
        // empty.
        testResultByIterationAndStatusReportDTOList.forEach(priority ->
                testResultsByPriorityReportDTO.getResults().add(StatusSummaryReportDTO.createFor(priority))
        );
        return testResultsByPriorityReportDTO;
    }

    public PriorityDTO getPriority() {
        return priority;
    }

    public void setPriority(PriorityDTO priority) {
        this.priority = priority;
    }
}
