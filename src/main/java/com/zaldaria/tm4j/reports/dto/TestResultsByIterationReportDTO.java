/*
 * Groups test results for one iteration. createForIteration stores the given iteration object,
 * then appends one StatusSummaryReportDTO per per-status row, in list order.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultsByIterationReportDTO {

    /**
     * The factory replaces this default iteration, while the default list is the one it appends
     * to.
     */
    private IterationReportDTO iteration = new IterationReportDTO();
    private List<StatusSummaryReportDTO> results = new ArrayList<>();

    public IterationReportDTO getIteration() {
        return iteration;
    }

    public void setIteration(IterationReportDTO component) {
        this.iteration = component;
    }

    public List<StatusSummaryReportDTO> getResults() {
        return results;
    }

    public void setResults(List<StatusSummaryReportDTO> results) {
        this.results = results;
    }

    public static TestResultsByIterationReportDTO createForIteration(IterationReportDTO iterationReportDTO,
            List<TestResultByIterationAndStatusReportDTO>  testResultByIterationAndStatusReportDTOList) {
        TestResultsByIterationReportDTO testResultsByIterationReportDTO = new TestResultsByIterationReportDTO();
        testResultsByIterationReportDTO.setIteration(iterationReportDTO);
        // Each row becomes exactly one summary; empty input leaves results empty.
        testResultByIterationAndStatusReportDTOList.forEach(byIteration -> testResultsByIterationReportDTO.getResults().add(StatusSummaryReportDTO.createFor(byIteration))
        );
        return testResultsByIterationReportDTO;
    }
}
