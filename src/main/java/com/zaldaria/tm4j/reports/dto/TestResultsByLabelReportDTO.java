/*
 * Groups test results for one label, identified only by its name. createForLabel names the default
 * label object, then converts each per-status row into a StatusSummaryReportDTO and appends it to
 * results.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultsByLabelReportDTO {

    /**
     * These eager defaults let the factory set the name and append without null checks.
     */
    private LabelReportDTO label = new LabelReportDTO();
    private List<StatusSummaryReportDTO> results = new ArrayList<>();

    public LabelReportDTO getLabel() {
        return label;
    }

    public void setLabel(LabelReportDTO label) {
        this.label = label;
    }

    public List<StatusSummaryReportDTO> getResults() {
        return results;
    }

    public void setResults(List<StatusSummaryReportDTO> results) {
        this.results = results;
    }

    public static TestResultsByLabelReportDTO createForLabel(String labelName,
            List<TestResultByLabelAndStatusReportDTO> labelsByStatus) {
        TestResultsByLabelReportDTO labelReportDTO = new TestResultsByLabelReportDTO();
        labelReportDTO.getLabel().setName(labelName);
        // Rows are converted one for one, in list order.
        labelsByStatus.forEach(labelByStatus ->
                labelReportDTO.getResults().add(StatusSummaryReportDTO.createFor(labelByStatus))
        );
        return labelReportDTO;
    }
}
