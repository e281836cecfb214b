/*
 * Wraps one page of test results whose columns are not fixed: each row is a map, so the fields
 * present can differ per request. Rows are written after maxResults, startAt and total, as
 * propOrder sets.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One page of test results, each a map of the requested fields.
 */
@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = {"maxResults", "startAt", "total", "results"})
public class TestResultsWithCustomFieldsReportDTO {

    private Integer maxResults;
    private Integer startAt;
    private Long total;
    // Each map is one result row; nothing here requires all rows to share the same keys, and the
    // list is stored by reference.
    private List<Map<String, Object>> results;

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

    public List<Map<String, Object>> getResults() {
        return results;
    }

    public void setResults(List<Map<String, Object>> results) {
        this.results = results;
    }
}
