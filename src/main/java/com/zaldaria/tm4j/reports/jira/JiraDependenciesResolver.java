/*
 * Declares void methods that each take a list of one kind of report DTO: users, issues, issues
 * reported during testing, components, Confluence pages or projects. With nothing returned, any
 * result must be written into the given list or its elements.
 */
package com.zaldaria.tm4j.reports.jira;

import com.zaldaria.tm4j.reports.dto.ComponentReportDTO;
import com.zaldaria.tm4j.reports.dto.ConfluencePageReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportedDuringTestingDTO;
import com.zaldaria.tm4j.reports.dto.ProjectReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;

import java.util.List;

public interface JiraDependenciesResolver {
    void decorateUsers(List<UserReportDTO> userReportDTOS);

    /**
     * Going by its name, entries may be removed here, so callers should pass a list that supports
     * removal.
     */
    void decorateIssuesAndRemoveDeleted(List<IssueReportDTO> issueReportDTOS);

    void decorateIssuesReportedDuringTest(List<IssueReportedDuringTestingDTO> issueReportedDuringTestingDTOS);

    void decorateComponents(List<ComponentReportDTO> componentReportDTOS);

    void decorateConfluencePages(List<ConfluencePageReportDTO> confluencePageReportDTOS);

    void decorateProjects(List<ProjectReportDTO> projectReportDTOS);
}
