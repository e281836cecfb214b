/*
 * Groups test results for one component. createForComponent stores the given component, then turns
 * each per-status row into a StatusSummaryReportDTO and appends it to results in the list's
 * iteration order.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultsByComponentReportDTO {

    private ComponentReportDTO component;
    private List<StatusSummaryReportDTO> results;

    /**
     * Starts with an empty mutable list so the factory can append through getResults without
     * creating one.
     */
    public TestResultsByComponentReportDTO() {
        this.component = new ComponentReportDTO();
        this.results = new ArrayList<>();
    }

    public ComponentReportDTO getComponent() {
        return component;
    }

    public void setComponent(ComponentReportDTO component) {
        this.component = component;
    }

    public List<StatusSummaryReportDTO> getResults() {
        return results;
    }

    public void setResults(List<StatusSummaryReportDTO> results) {
        this.results = results;
    }

    public static TestResultsByComponentReportDTO createForComponent(ComponentReportDTO componentReportDTO,
            List<TestResultByComponentAndStatusReportDTO> testResultByEnvironmentAndStatusReportDTOList) {
        TestResultsByComponentReportDTO testResultsByComponentReportDTO = new TestResultsByComponentReportDTO();
        testResultsByComponentReportDTO.setComponent(componentReportDTO);
        // Each input row yields exactly one summary, so an empty input list leaves results empty.
        testResultByEnvironmentAndStatusReportDTOList.forEach(byComponent -> testResultsByComponentReportDTO.getResults().add(StatusSummaryReportDTO.createFor(byComponent))
        );
        return testResultsByComponentReportDTO;
    }
}
