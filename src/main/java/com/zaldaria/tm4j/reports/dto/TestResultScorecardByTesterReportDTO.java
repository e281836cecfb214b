/*
 * Builds the scorecard row for one tester. create stores the given user, then folds each
 * per-status result row into the inherited effort and into an execution summary seeded with all
 * statuses. An empty row list leaves both in their starting state.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contain the Test Result Scorecard By Tester Report result.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultScorecardByTesterReportDTO extends TestResultScorecardByEntityReportDTO {

    private UserReportDTO user;

    /**
     * create replaces this default user, so it only remains on instances built through the
     * constructor alone.
     */
    public TestResultScorecardByTesterReportDTO() {
        this.user = new UserReportDTO();
    }

    public UserReportDTO getUser() {
        return user;
    }

    public void setUser(UserReportDTO user) {
        this.user = user;
    }

    public static TestResultScorecardByTesterReportDTO create(UserReportDTO userReportDTO,
            List<TestResultByTesterAndStatusReportDTO> resultsByTesterAndStatus, List<StatusReportDTO> allStatuses) {
        TestResultScorecardByTesterReportDTO dto = new TestResultScorecardByTesterReportDTO();
        dto.setUser(userReportDTO);

        ExecutionSummaryReportDTO executionSummaryReportDTO = new ExecutionSummaryReportDTO(allStatuses);

        // Attached before summing because the loop reaches it through getExecutionsSummary.
        dto.setExecutionsSummary(executionSummaryReportDTO);

        resultsByTesterAndStatus.forEach(r -> {
            dto.getEffort().sum(r.getEffort());
            dto.getExecutionsSummary().sum(r);
        });
        return dto;
    }
}
