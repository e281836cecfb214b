/*
 * Collects execution counts over time for one status, keeping one entry per formatted date in the
 * order dates are first seen. groupDate is the only write path: it formats the date through
 * ReportUtil, reuses the entry whose date string matches or appends a new one, then hands the
 * count to that entry.
 */
package com.zaldaria.tm4j.reports.dto;

import com.zaldaria.tm4j.reports.utils.ReportUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ExecutionOverTimeReportDTO {
    private StatusReportDTO status;
    private List<ExecutionsByDateReportDTO> dates = new ArrayList<>();

    public ExecutionOverTimeReportDTO(StatusReportDTO status){
        this.status = status;
    }

    
    public StatusReportDTO getStatus() {
        return status;
    }

    public void setStatus(StatusReportDTO status) {
        this.status = status;
    }

    public List<ExecutionsByDateReportDTO> getDates() {
        return dates;
    }

    public void setDates(List<ExecutionsByDateReportDTO> dates) {
        this.dates = dates;
    }

    /**
     * Dates are matched by formatted string, not by Date value, so two Date values that format the
     * same share one entry; calls with counts 3 then 2 for such dates leave a single entry that
     * received both counts through sumCount.
     */
    public void groupDate(Date date, Long count) {
        ExecutionsByDateReportDTO executionsByDateReportDTO = null;

        String formatedDate = ReportUtil.formatDate(date);
        Optional<ExecutionsByDateReportDTO> first = dates.stream().filter((ExecutionsByDateReportDTO d) -> d.getDate().equals(formatedDate)).findFirst();
        if (first.isPresent()) executionsByDateReportDTO = first.get();
        else {
            executionsByDateReportDTO = new ExecutionsByDateReportDTO();
            executionsByDateReportDTO.setDate(ReportUtil.formatDate(date));
            getDates().add(executionsByDateReportDTO);
        }
        executionsByDateReportDTO.sumCount(count);

    }
}
