/*
 * JAXB bean for one page of results, made only through build(). The values are stored as given,
 * and nothing checks that results fits within maxResults or total.
 */
package com.zaldaria.tm4j.domain.common.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of search results. total counts every match, not just this page; startAt and
 * maxResults describe the page as it was asked for.
 */
@XmlRootElement
@XmlAccessorType
public class PaginatedResultsDTO<T> {

    private Long total;

    private Long startAt;

    private Long maxResults;

    private List<T> results;

    /**
     * Private, so instances come only from build().
     */
    private PaginatedResultsDTO(List<T> results, Long total, Long startAt, Long maxResults) {
        this.results = results;
        this.total = total;
        this.startAt = startAt;
        this.maxResults = maxResults;
    }

    /**
     * For 25 matches with 10 per page, the third page is built with total 25, startAt 20 and
     * maxResults 10, and its results hold 5 items.
     */
    public static <T> PaginatedResultsDTO<T> build(List<T> results, Long total, Long startAt, Long maxResults) {
        return new PaginatedResultsDTO<>(results, total, startAt, maxResults);
    }

    public Long getTotal() {
        return total;
    }

    public Long getStartAt() {
        return startAt;
    }

    public Long getMaxResults() {
        return maxResults;
    }

    public List<T> getResults() {
        return results;
    }
}
