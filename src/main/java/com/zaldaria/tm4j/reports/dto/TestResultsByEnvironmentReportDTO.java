/*
 * Groups test results for one environment, identified only by its name. createForEnvironment names
 * the default environment object, then appends one StatusSummaryReportDTO per per-status row.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultsByEnvironmentReportDTO {
    /**
     * Initialized at declaration so the factory can set the name and append to the list directly.
     */
    private EnvironmentReportDTO environment = new EnvironmentReportDTO();
    private List<StatusSummaryReportDTO> results = new ArrayList<>();

    public EnvironmentReportDTO getEnvironment() {
        return environment;
    }

    public void setEnvironment(EnvironmentReportDTO environment) {
        this.environment = environment;
    }

    public List<StatusSummaryReportDTO> getResults() {
        return results;
    }

    public void setResults(List<StatusSummaryReportDTO> results) {
        this.results = results;
    }

    public static TestResultsByEnvironmentReportDTO createForEnvironment(String envName,
            List<TestResultByEnvironmentAndStatusReportDTO> envsByStatus) {
        TestResultsByEnvironmentReportDTO envReportDTO = new TestResultsByEnvironmentReportDTO();
        envReportDTO.getEnvironment().setName(envName);
        // Summaries follow the order of the input list; an empty list leaves results empty.
        envsByStatus.forEach(envByStatus ->
                envReportDTO.getResults().add(StatusSummaryReportDTO.createFor(envByStatus))
        );
        return envReportDTO;
    }
}
