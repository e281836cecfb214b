/*
 * A per-status count with an optional percentage, used as a bucket that other counts are summed
 * into. addPercentages fills each bucket's percentage from its share of the list's combined
 * quantity, and createFor copies status and quantity into a fresh bucket.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class StatusSummaryReportDTO {

    private StatusReportDTO status;
    private Long quantity;
    private Double percentage;

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long count) {
        this.quantity = count;
    }

    public StatusReportDTO getStatus() {
        return status;
    }

    public void setStatus(StatusReportDTO status) {
        this.status = status;
    }

    public Double getPercentage() {
        return percentage;
    }

    public void setPercentage(Double percentage) {
        this.percentage = percentage;
    }

    /**
     * Both quantities must be non-null, since the Long values are unboxed for the addition.
     */
    public void sum(StatusSummaryReportDTO statusSummaryDTO) {
        this.quantity += statusSummaryDTO.getQuantity();
    }

    /**
     * Quantities 1, 1 and 2 sum to 4, giving 25.0, 25.0 and 50.0; when all quantities are zero,
     * every entry gets 0.0.
     */
    public static void addPercentages(List<StatusSummaryReportDTO> allResults) {
        long totalResultsCount = allResults.stream()
                .map(StatusSummaryReportDTO::getQuantity).mapToLong(i -> i).sum();
        allResults.forEach(
                (StatusSummaryReportDTO dto) -> dto.setPercentage(ReportDTOUtils.percentage(totalResultsCount, dto.getQuantity()))

        );
    }

    /**
     * Percentage is not copied and stays null until set.
     */
    public static StatusSummaryReportDTO createFor(StatusSummaryReportDTO envByStatus) {
        StatusSummaryReportDTO statusSummaryReportDTO = new StatusSummaryReportDTO();
        statusSummaryReportDTO.setStatus(envByStatus.getStatus());
        statusSummaryReportDTO.setQuantity(envByStatus.getQuantity());
        return statusSummaryReportDTO;
    }

    /**
     * Compares status and percentage only; quantity is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatusSummaryReportDTO)) {
            return false;
        }
        StatusSummaryReportDTO that = (StatusSummaryReportDTO) o;
        if (status != null ? !status.equals(that.status) : that.status != null) {
            return false;
        }
        return percentage != null ? percentage.equals(that.percentage) : that.percentage == null;
    }

    /**
     * A constant hash stays consistent with equals, but every instance lands in the same hash
     * bucket.
     */
    @Override
    public int hashCode() {
        return 0;
    }
}
