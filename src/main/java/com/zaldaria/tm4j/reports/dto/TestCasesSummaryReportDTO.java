/*
 * Wraps one page of summary rows with the paging numbers that place it; propOrder writes them in
 * the order maxResults, startAt, total, results. The numbers are stored as given, and nothing here
 * checks that results fits within maxResults or that startAt is below total.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One page of test cases.
 */
@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = {"maxResults", "startAt", "total", "results"})
public class TestCasesSummaryReportDTO {

    private Integer maxResults;
    private Integer startAt;
    private Long total;
    private List<TestCasesSummaryDTO> results;

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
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

    public List<TestCasesSummaryDTO> getResults() {
        return results;
    }

    public void setResults(List<TestCasesSummaryDTO> results) {
        // The list is stored by reference.
        this.results = results;
    }
}
