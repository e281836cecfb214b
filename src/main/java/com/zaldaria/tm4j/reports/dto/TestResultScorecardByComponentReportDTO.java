/*
 * Builds the scorecard for one component from its per-status result rows. create stores the
 * component, installs a fresh execution summary over all statuses, then adds each row's effort
 * into the inherited effort object and each row into the summary.
 */
package com.zaldaria.tm4j.reports.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestResultScorecardByComponentReportDTO extends TestResultScorecardByEntityReportDTO {

    private ComponentReportDTO component = new ComponentReportDTO();

    public static TestResultScorecardByComponentReportDTO create(
            ComponentReportDTO component,
            List<TestResultByComponentAndStatusReportDTO> resultsByComponentAndStatus,
            List<StatusReportDTO> allStatuses
    ) {
        TestResultScorecardByComponentReportDTO dto = new TestResultScorecardByComponentReportDTO();
        dto.setComponent(component);

        ExecutionSummaryReportDTO executionSummaryReportDTO = new ExecutionSummaryReportDTO(allStatuses);
        // Set before the loop, because the inherited summary field starts null and the loop reads
        // it back through the getter.
        dto.setExecutionsSummary(executionSummaryReportDTO);

        resultsByComponentAndStatus.forEach(r -> {
            dto.getEffort().sum(r.getEffort());
            dto.getExecutionsSummary().sum(r);
        });

        return dto;
    }

    public ComponentReportDTO getComponent() {
        return component;
    }

    public void setComponent(ComponentReportDTO component) {
        this.component = component;
    }
}
