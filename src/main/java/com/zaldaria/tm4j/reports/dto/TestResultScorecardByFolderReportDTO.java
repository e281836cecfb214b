/*
 * Builds the scorecard for one folder from its per-status result rows and makes scorecards
 * sortable. create fills effort and status counts as the other scorecard builders do; compareTo
 * orders by folder index, and projectIdToSort gives a numeric project key.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType
public class TestResultScorecardByFolderReportDTO extends TestResultScorecardByEntityReportDTO
        implements Comparable<TestResultScorecardByFolderReportDTO> {

    private FolderReportDTO folder = new FolderReportDTO();

    public static TestResultScorecardByFolderReportDTO create(
            FolderReportDTO folder,
            List<TestResultByFolderAndStatusReportDTO> resultsByFolderAndStatus,
            List<StatusReportDTO> allStatuses
    ) {
        TestResultScorecardByFolderReportDTO dto = new TestResultScorecardByFolderReportDTO();
        dto.setFolder(folder);

        ExecutionSummaryReportDTO executionSummaryReportDTO = new ExecutionSummaryReportDTO(allStatuses);
        dto.setExecutionsSummary(executionSummaryReportDTO);

        resultsByFolderAndStatus.forEach(r -> {
            dto.getEffort().sum(r.getEffort());
            dto.getExecutionsSummary().sum(r);
        });

        return dto;
    }

    public FolderReportDTO getFolder() {
        return folder;
    }

    public void setFolder(FolderReportDTO folder) {
        this.folder = folder;
    }

    @Override
    public int compareTo(TestResultScorecardByFolderReportDTO o) {
        // A null index sorts before any set index, and two null indexes compare equal: indexes
        // null, 2 and 1 sort as null, 1, 2.
        if (folder.getIndex() == null) {
            return o.getFolder().getIndex() == null ? 0 : -1;
        }
        if (o.getFolder().getIndex() == null) {
            return 1;
        }

        return folder.getIndex().compareTo(o.getFolder().getIndex());
    }

    @XmlTransient
    public Long projectIdToSort() {
        // A folder without a project yields -1 instead of failing; otherwise the project id as a
        // long.
        return folder.getProject() == null ? -1L : folder.getProject().getId().longValue();
    }
}
