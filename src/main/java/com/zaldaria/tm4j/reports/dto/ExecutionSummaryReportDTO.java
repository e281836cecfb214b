/*
 * Tallies test executions into a total, a remaining count and one per-status bucket for each
 * status passed to the constructor. Single rows are folded in by sum(StatusSummaryReportDTO), and
 * whole summaries by sum(ExecutionSummaryReportDTO), which adds totals and merges buckets status
 * by status. Completed and progress are derived from total and remaining each time they are read.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An object representing the summary of test execution
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ExecutionSummaryReportDTO {

    private Long total = 0L;
    private Integer remaining = 0;
    private final List<StatusSummaryReportDTO> results = new ArrayList<>();

    /**
     * Pre-creates a zero bucket per status so later sums have a target to add to; with an empty
     * list there are no buckets, and the first bucket lookup then throws.
     */
    public ExecutionSummaryReportDTO(List<StatusReportDTO> allStatuses) {
        allStatuses.forEach((status) -> {
            StatusSummaryReportDTO dto = new StatusSummaryReportDTO();
            dto.setStatus(status);
            dto.setQuantity(0L);
            this.results.add(dto);
        });
    }

    public List<StatusSummaryReportDTO> getResults() {
        return results;
    }

    public void sum(StatusSummaryReportDTO dtoByTesterAndStatus) {
        sumTotalAndRemaining(dtoByTesterAndStatus);
        sumToStatus(dtoByTesterAndStatus);
    }

    public void sum(ExecutionSummaryReportDTO executionSummaryReportDTO) {
        this.total += executionSummaryReportDTO.getTotal();
        this.remaining += executionSummaryReportDTO.getRemaining();
        executionSummaryReportDTO.getResults().forEach((result) -> {
            StatusSummaryReportDTO statusSummaryReportDTO = findStatusSummaryFor(result.getStatus());
            statusSummaryReportDTO.sum(result);

        });
    }

    /**
     * Matches by StatusReportDTO equality, whereas sumToStatus matches by status name; either
     * throws NoSuchElementException when no bucket matches.
     */
    private StatusSummaryReportDTO findStatusSummaryFor(StatusReportDTO status) {
        return getResults().stream().
                filter((r) -> r.getStatus().equals(status)).
                findFirst().get();
    }


    private void sumToStatus(StatusSummaryReportDTO dtoByTesterAndStatus) {
        StatusSummaryReportDTO statusSummaryReportDTO = results.stream().
                filter((r) -> r.getStatus().getName().equals(dtoByTesterAndStatus.getStatus().getName())).
                findFirst().get();
        statusSummaryReportDTO.sum(dtoByTesterAndStatus);
    }

    private void sumTotalAndRemaining(StatusSummaryReportDTO dtoByTesterAndStatus) {
        this.total += dtoByTesterAndStatus.getQuantity();
        // Only statuses flagged as remaining add to remaining, while every row adds to total.
        if (dtoByTesterAndStatus.getStatus().isRemaining()) {
            this.remaining += dtoByTesterAndStatus.getQuantity().intValue();
        }
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Long getCompleted() {
        return total - remaining;
    }

    public Integer getRemaining() {
        return remaining;
    }

    public void setRemaining(Integer remaining) {
        this.remaining = remaining;
    }

    /**
     * Total 10 with remaining 4 gives completed 6 and progress 60.0; a zero total gives 0.0.
     */
    public Double getProgress() {
        if (this.total == 0) {
            return 0D;
        }
        return ReportDTOUtils.percentage(total, getCompleted());
    }
}
