/*
 * Holds the paging values maxResults, startAt and total alongside a results list of
 * IssueReportedDuringTestingDTO entries. Every field starts null, and propOrder writes them in the
 * listed order.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType
@XmlType(propOrder = {"maxResults", "startAt", "total", "results"})
public class IssuesReportedDuringTestingReportDTO {
    private Integer maxResults;
    private Integer startAt;
    private Long total;
    // The list is stored as passed, not copied, so later changes to the caller's list show up
    // here; it stays null until setResults is called.
    private List<IssueReportedDuringTestingDTO> results;

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public List<IssueReportedDuringTestingDTO> getResults() {
        return results;
    }

    public void setResults(List<IssueReportedDuringTestingDTO> results) {
        this.results = results;
    }

    public Integer getStartAt() {
        return startAt;
    }

    public void setStartAt(Integer startAt) {
        this.startAt = startAt;
    }
}
