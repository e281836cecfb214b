/*
 * Wraps one page of trace links with its paging figures, bound by field so the output keys are the
 * field names.
 */
package com.briledex.testmanager.service.model;

import com.briledex.testmanager.service.model.tracelink.TraceLinkDTO;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of trace links. totalCount counts every match, count only the links on this page;
 * startAt and maxResults are the paging values asked for, null when none was given.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TraceLinkContainer {

    private Integer startAt;
    private Integer maxResults;
    /**
     * Example: 45 matches shown 20 at a time leave 5 on the last page, so there totalCount is 45
     * and count is 5.
     */
    private Long totalCount;
    private Long count;
    /**
     * Has no starting value, so it is null until set rather than an empty list.
     */
    private List<TraceLinkDTO> traceLinks;

    public Integer getStartAt() {
        return startAt;
    }

    public void setStartAt(Integer startAt) {
        this.startAt = startAt;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public List<TraceLinkDTO> getTraceLinks() {
        return traceLinks;
    }

    public void setTraceLinks(List<TraceLinkDTO> traceLinks) {
        this.traceLinks = traceLinks;
    }
}
