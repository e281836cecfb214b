/*
 * Builds the test results scorecard with one row per project of the results' test cases. The
 * inherited build groups the TQL's test results by project id and status. Those rows are merged
 * per project id, and the project DTOs get their Jira details in one batch. Issues grouped by
 * project and percentages are then added before createScorecard wraps the rows with the shared
 * status list.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.ProjectReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByProjectAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByProjectReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.reports.dao.IssuesReportedDuringTestingReportDAO;
import com.briledex.testmanager.service.reports.dao.StatusReportDAO;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

/**
 * Scorecard of test results per project of their test case, with the project key and name from
 * Jira.
 */
@Component
@Transactional
public class TestResultsScorecardByProjectReport extends TestResultsScorecardReport {
    /**
     * Not used by this class itself; it is only handed on to the inherited addIssues.
     */
    private final IssueManager issueManager;
    private final IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO;
    /**
     * Fills the Jira details of the project DTOs the scorecard rows hold.
     */
    private final JiraDependenciesResolver jiraDependenciesResolver;

    @Autowired
    public TestResultsScorecardByProjectReport(TQLQueryRunner tqlQueryRunner,
                                               @ComponentImport IssueManager issueManager,
                                               StatusReportDAO statusReportDAO,
                                               IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO,
                                               JiraDependenciesResolver jiraDependenciesResolver,
                                               ProjectDAO projectDAO) {
        // The superclass gets the test result where-clause factory, so the TQL is read against
        // test results.
        super(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult(), statusReportDAO, projectDAO);
        this.issueManager = issueManager;
        this.issuesReportedDuringTestingReportDAO = issuesReportedDuringTestingReportDAO;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    public TestResultScorecardReportDTO build(String tql) {
        // Grouping is by the test case's project, not by the project of the run or of a folder.
        Expression[] groupBy = withStatus(TEST_CASE.projectId());
        List<TestResultByProjectAndStatusReportDTO> resultsByProjectAndStatus = build(tql, getProjection(), groupBy);
        // Status list read from the query rows and shared by every scorecard row and by the
        // scorecard.
        List<StatusReportDTO> allStatuses = getStatuses(resultsByProjectAndStatus);

        List<TestResultScorecardByProjectReportDTO> results = groupResultsByProject(resultsByProjectAndStatus, allStatuses);

        // One batch call after grouping, so each project is resolved once rather than once per
        // status row.
        jiraDependenciesResolver.addProjectNames(results.stream()
                .map(TestResultScorecardByProjectReportDTO::getProject)
                .collect(toList()));

        // Rows are matched to the DAO's issue map by project id, a Long, so that map's keys must
        // be Long project ids for any issue to be found.
        addIssues(results, issuesReportedDuringTestingReportDAO.groupedByProject(tql), r -> r.getProject().getId(), issueManager);
        addPercentages(results);

        return createScorecard(results, allStatuses);
    }

    /**
     * Merges the status rows of each project into one row. Example: Pass and Fail results in
     * project 10 come back as two query rows and become one scorecard row. The key order is
     * undefined, and build does not sort.
     */
    private List<TestResultScorecardByProjectReportDTO> groupResultsByProject(List<TestResultByProjectAndStatusReportDTO> resultsByProjectAndStatus,
                                                                              List<StatusReportDTO> allStatuses) {
        // Every test case has a project, so the key is never null.
        Map<Long, List<TestResultByProjectAndStatusReportDTO>> grouped = resultsByProjectAndStatus.stream()
                .collect(groupingBy(r -> r.getProject().getId()));
        return grouped.keySet().stream()
                .map(projectId -> TestResultScorecardByProjectReportDTO.create(projectId, grouped.get(projectId), allStatuses))
                .collect(toList());
    }

    /**
     * Only the project id is projected, matching the grouping.
     */
    private QBean<TestResultByProjectAndStatusReportDTO> getProjection() {
        return Projections.bean(TestResultByProjectAndStatusReportDTO.class,
                Projections.bean(ProjectReportDTO.class,
                        TEST_CASE.projectId().as("id")
                ).as("project"),
                effort(), status(), quantity());
    }
}
