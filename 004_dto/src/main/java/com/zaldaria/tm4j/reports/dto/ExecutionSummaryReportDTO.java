/*
 * Accumulates execution counts into a summary holding a total, a remaining count and one quantity
 * per status. The constructor seeds a zero-quantity entry for each given status. Summing one
 * status entry adds to the total, to remaining when that status is flagged remaining, and to the
 * matching entry; summing another summary merges its totals and each of its entries. Completed and
 * progress are derived from total and remaining when read.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ExecutionSummaryReportDTO {
    /**
     * Total counts every summed quantity, while remaining is an Integer, so quantities are
     * narrowed with intValue before being added to it.
     */
    private Long                             total     = 0L;
    private Integer                          remaining = 0;
    private final List<StatusSummaryReportDTO> results = new ArrayList<>();

    /**
     * Entries keep the given order; if a status appears twice, lookups only ever update the first
     * of its entries.
     */
    public ExecutionSummaryReportDTO(List<StatusReportDTO> allStatuses) {
        allStatuses.forEach(status -> {
            StatusSummaryReportDTO dto = new StatusSummaryReportDTO();
            dto.setStatus(status);
            dto.setQuantity(0L);
            results.add(dto);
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
        // Each status of the other summary must also exist here, since the lookup calls get() and
        // throws NoSuchElementException when no entry matches.
        executionSummaryReportDTO.getResults().forEach(result -> {
            StatusSummaryReportDTO statusSummaryReportDTO = findStatusSummaryFor(
                    result.getStatus());
            statusSummaryReportDTO.sum(result);
        });
    }

    private StatusSummaryReportDTO findStatusSummaryFor(StatusReportDTO status) {
        return getResults().stream()
                .filter(r -> r.getStatus().equals(status))
                .findFirst()
                .get();
    }

    /**
     * Statuses are matched by equals, so a status not passed to the constructor makes get() throw.
     */
    private void sumToStatus(StatusSummaryReportDTO dtoByTesterAndStatus) {
        StatusSummaryReportDTO statusSummaryReportDTO = results.stream()
                .filter(r -> r.getStatus().equals(dtoByTesterAndStatus.getStatus()))
                .findFirst().get();
        statusSummaryReportDTO.sum(dtoByTesterAndStatus);
    }

    private void sumTotalAndRemaining(StatusSummaryReportDTO dtoByTesterAndStatus) {
        this.total += dtoByTesterAndStatus.getQuantity();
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

    /**
     * For example, a total of 10 with 4 remaining gives 6 completed.
     */
    public Long getCompleted() {
        return total - remaining;
    }

    public Integer getRemaining() {
        return remaining;
    }

    public void setRemaining(Integer remaining) {
        this.remaining = remaining;
    }

    public Double getProgress() {
        // An empty summary reports 0 instead of calling percentage; otherwise 6 completed of 10 is
        // passed as percentage(10, 6).
        if (total == 0) {
            return 0d;
        }
        return ReportDTOUtils.percentage(total, getCompleted());
    }
}
