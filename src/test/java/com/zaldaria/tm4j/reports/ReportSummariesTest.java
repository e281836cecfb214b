package com.zaldaria.tm4j.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zaldaria.tm4j.reports.dto.EffortReportDTO;
import com.zaldaria.tm4j.reports.dto.ExecutionOverTimeReportDTO;
import com.zaldaria.tm4j.reports.dto.ExecutionSummaryReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusSummaryReportDTO;
import com.zaldaria.tm4j.reports.utils.ReportUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReportSummariesTest {

    private static StatusReportDTO status(String name, String color) {
        StatusReportDTO status = new StatusReportDTO();
        status.setName(name);
        status.setColor(color);
        return status;
    }

    private static StatusSummaryReportDTO row(String name, long quantity) {
        StatusSummaryReportDTO row = new StatusSummaryReportDTO();
        // Built apart from the seeded statuses, with another colour: rows find their entry by name.
        row.setStatus(status(name, "#000"));
        row.setQuantity(quantity);
        return row;
    }

    private static List<StatusReportDTO> allStatuses() {
        return Arrays.asList(status("Pass", "#0f0"), status("Fail", "#f00"),
                status("Not Executed", "#ccc"), status("In Progress", "#fa0"));
    }

    @Test
    void executionSummarySumsRowsByStatusAndCountsRemaining() {
        ExecutionSummaryReportDTO summary = new ExecutionSummaryReportDTO(allStatuses());
        summary.sum(row("Pass", 5));
        summary.sum(row("Fail", 1));
        summary.sum(row("Not Executed", 3));
        summary.sum(row("In Progress", 1));
        summary.sum(row("Pass", 2));

        assertEquals(12L, summary.getTotal());
        assertEquals(4, summary.getRemaining());
        assertEquals(8L, summary.getCompleted());
        assertEquals(66.67, summary.getProgress());
        assertEquals(Arrays.asList(7L, 1L, 3L, 1L), quantities(summary));

        ExecutionSummaryReportDTO total = new ExecutionSummaryReportDTO(allStatuses());
        total.sum(summary);
        total.sum(summary);
        assertEquals(24L, total.getTotal());
        assertEquals(8, total.getRemaining());
        assertEquals(Arrays.asList(14L, 2L, 6L, 2L), quantities(total));

        assertEquals(0D, new ExecutionSummaryReportDTO(allStatuses()).getProgress());
    }

    private static List<Long> quantities(ExecutionSummaryReportDTO summary) {
        return Arrays.asList(summary.getResults().stream().map(StatusSummaryReportDTO::getQuantity).toArray(Long[]::new));
    }

    @Test
    void percentagesAreRoundedToTwoPlacesAndParseBack() {
        assertEquals("33.33", ReportUtil.fixed(ReportUtil.getPercentage(1, 3)));
        assertEquals("66.67", ReportUtil.fixed(ReportUtil.getPercentage(2L, 3L)));
        assertEquals("0.00", ReportUtil.fixed(ReportUtil.getPercentage(0, 0)));
        assertEquals(100F, Float.parseFloat(ReportUtil.fixed(ReportUtil.getPercentage(3, 3))));

        List<StatusSummaryReportDTO> rows = Arrays.asList(row("Pass", 1), row("Fail", 1), row("Pass", 2));
        StatusSummaryReportDTO.addPercentages(rows);
        assertEquals(Arrays.asList(25.0, 25.0, 50.0),
                Arrays.asList(rows.stream().map(StatusSummaryReportDTO::getPercentage).toArray(Double[]::new)));

        EffortReportDTO effort = new EffortReportDTO();
        effort.setEstimated(200L);
        effort.setActual(50L);
        assertEquals(75.0, effort.getVariation());
        effort.setActual(250L);
        assertEquals(0L, effort.getRemaining());
    }

    @Test
    void datesAreFormattedSoReportsCanReadThemBackAndBucketThem() throws Exception {
        assertNull(ReportUtil.formatDate(null));

        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 14:30:15");
        String formatted = ReportUtil.formatDate(date);
        assertEquals(date, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(formatted));

        ExecutionOverTimeReportDTO overTime = new ExecutionOverTimeReportDTO(status("Pass", "#0f0"));
        overTime.groupDate(date, 2L);
        overTime.groupDate(new Date(date.getTime()), 3L);
        overTime.groupDate(new Date(date.getTime() + 86_400_000L), 1L);
        assertEquals(2, overTime.getDates().size());
        assertEquals(formatted, overTime.getDates().get(0).getDate());
        assertEquals(5L, overTime.getDates().get(0).getCount());
    }
}
