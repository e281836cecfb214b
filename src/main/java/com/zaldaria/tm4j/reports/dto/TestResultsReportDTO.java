/*
 * Holds one page of test results plus the paging figures. propOrder fixes the output element order
 * to maxResults, startAt, total, then results. Nothing here computes or checks these values;
 * whoever builds the page sets each one.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = { "maxResults", "startAt", "total", "results" })
public class TestResultsReportDTO {

    private Integer maxResults;
    private Integer startAt;
    // Kept as a Long and set separately from results, so nothing here ties it to the size of the
    // current page.
    private Long total;
    private List<TestResultReportDTO> results;

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public List<TestResultReportDTO> getResults() {
        return results;
    }

    public void setResults(List<TestResultReportDTO> results) {
        this.results = results;
    }

    public Integer getStartAt() {
        return startAt;
    }

    public void setStartAt(Integer startAt) {
        this.startAt = startAt;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}
