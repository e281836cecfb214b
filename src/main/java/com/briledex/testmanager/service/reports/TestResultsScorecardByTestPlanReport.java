/*
 * Builds the test results scorecard with one row per test plan. The query starts from trace links,
 * which the test-plan join builder ties to the runs and results. It applies the TQL as a test
 * result condition and groups by plan key, plan name and status. The rows are merged per plan DTO,
 * given the issues the DAO groups by plan and given percentages, before createScorecard wraps them
 * with the shared status list.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.TestPlanReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByTestPlanAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByTestPlanReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultsGroupedByTestPlan;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.reports.dao.IssuesReportedDuringTestingReportDAO;
import com.briledex.testmanager.service.reports.dao.StatusReportDAO;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_PLAN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

/**
 * Scorecard of test results per test plan, reached through the trace links from plans to the runs
 * holding the results. A result in runs of several plans counts under each plan.
 */
@Component
@Transactional
public class TestResultsScorecardByTestPlanReport extends TestResultsScorecardReport {
    /**
     * Not used by this class itself; it is only handed on to the inherited addIssues.
     */
    private final IssueManager issueManager;
    private final IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO;

    @Autowired
    public TestResultsScorecardByTestPlanReport(TQLQueryRunner tqlQueryRunner,
                                                @ComponentImport IssueManager issueManager,
                                                StatusReportDAO statusReportDAO,
                                                IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO,
                                                ProjectDAO projectDAO) {
        // The superclass gets a test result where-clause factory too, although build here puts its
        // own factory on the query.
        super(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult(), statusReportDAO, projectDAO);
        this.issueManager = issueManager;
        this.issuesReportedDuringTestingReportDAO = issuesReportedDuringTestingReportDAO;
    }

    public TestResultScorecardReportDTO build(String tql) {
        // Built here rather than through the shared build(), because it starts from the trace links
        // between plans and runs.
        List<TestResultByTestPlanAndStatusReportDTO> resultsByTestPlanAndStatus =
                tqlQueryRunner.select(getProjection())
                        .from(TRACE_LINK)
                        .join(new TQLJoinBuilderForTestResultsGroupedByTestPlan())
                        .with(new TQLWhereClauseFactoryForTestResult())
                        .where(tql)
                        .groupBy(withStatus(
                                TEST_PLAN.key(),
                                TEST_PLAN.name()))
                        .execute();
        // Status list read from the query rows and shared by every scorecard row and by the
        // scorecard.
        List<StatusReportDTO> allStatuses = getStatuses(resultsByTestPlanAndStatus);

        // Example: one result in a run linked to plans P1 and P2 adds 1 to each plan's row, so the
        // rows' totals sum to 2 for that single result.
        List<TestResultScorecardByTestPlanReportDTO> results = groupResultsByTestPlan(resultsByTestPlanAndStatus, allStatuses);
        // Issues are matched to a row by plan key, so an issue is found only when the DAO's map
        // uses that key too.
        addIssues(results, issuesReportedDuringTestingReportDAO.groupedByTestPlan(tql), r -> r.getTestPlan().getKey(), issueManager);
        addPercentages(results);

        return createScorecard(results, allStatuses);
    }

    /**
     * Merges the status rows of each plan into one scorecard row. Each query row brings its own
     * plan DTO instance, so rows merge only through the DTO's equals over the key and name the
     * projection sets. The key order is undefined, and build does not sort.
     */
    private List<TestResultScorecardByTestPlanReportDTO> groupResultsByTestPlan(List<TestResultByTestPlanAndStatusReportDTO> resultsByTestPlanAndStatus,
                                                                                      List<StatusReportDTO> allStatuses) {
        Map<TestPlanReportDTO, List<TestResultByTestPlanAndStatusReportDTO>> grouped = resultsByTestPlanAndStatus.stream()
                .collect(groupingBy(TestResultByTestPlanAndStatusReportDTO::getTestPlan));
        return grouped.keySet().stream()
                .map(testPlan -> TestResultScorecardByTestPlanReportDTO.create(testPlan, grouped.get(testPlan), allStatuses))
                .collect(toList());
    }

    /**
     * Plan key and name are projected exactly as they are grouped; the plan has no other fields
     * set.
     */
    private QBean<TestResultByTestPlanAndStatusReportDTO> getProjection() {
        return Projections.bean(TestResultByTestPlanAndStatusReportDTO.class,
                Projections.bean(TestPlanReportDTO.class,
                        TEST_PLAN.key().as("key"),
                        TEST_PLAN.name().as("name")
                ).as("testPlan"),
                effort(), status(), quantity());
    }
}
