/*
 * Builds the test results scorecard with one row per iteration name. The query is assembled here
 * over test results, kept to runs that have an iteration, and grouped by iteration name and
 * status. Its rows are merged into one scorecard row per name. Each row is then given the issues
 * the DAO groups by iteration, plus percentages, before createScorecard wraps the rows with the
 * shared status list.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IterationReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByIterationAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByIterationReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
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

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.ITERATION;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

/**
 * Scorecard of test results per iteration of their test run, by iteration name. Results whose run
 * has no iteration are left out, as in the issue lookup.
 */
@Component
@Transactional
public class TestResultsScorecardByIterationReport extends TestResultsScorecardReport {
    /**
     * Not used by this class itself; it is only handed on to the inherited addIssues.
     */
    private final IssueManager issueManager;
    private final IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO;

    @Autowired
    public TestResultsScorecardByIterationReport(TQLQueryRunner tqlQueryRunner,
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
        // Built here rather than through the shared build(), because it needs the extra iteration
        // condition.
        List<TestResultByIterationAndStatusReportDTO> resultsByIterationAndStatus =
                tqlQueryRunner.select(getProjection())
                        .from(TEST_RESULT)
                        .join(new TQLJoinBuilderForTestResult())
                        .with(new TQLWhereClauseFactoryForTestResult())
                        .where(tql)
                        .addCondition(TEST_RUN.iterationId().isNotNull())
                        .groupBy(withStatus(
                                ITERATION.name()))
                        .execute();
        // Status list read from the query rows and shared by every scorecard row and by the
        // scorecard.
        List<StatusReportDTO> allStatuses = getStatuses(resultsByIterationAndStatus);

        List<TestResultScorecardByIterationReportDTO> results = groupResultsByIteration(resultsByIterationAndStatus, allStatuses);
        // Issues are matched to a row by iteration name, so an issue is found only when the DAO's
        // map is keyed by that same name.
        addIssues(results, issuesReportedDuringTestingReportDAO.groupedByIteration(tql), r -> r.getIteration().getName(), issueManager);
        addPercentages(results);

        return createScorecard(results, allStatuses);
    }

    /**
     * Merges the status rows of each iteration name into one scorecard row. Example: iterations
     * named Sprint 1 in projects 10 and 20, with 3 and 4 results, give a single Sprint 1 row built
     * from the rows of both.
     */
    private List<TestResultScorecardByIterationReportDTO> groupResultsByIteration(List<TestResultByIterationAndStatusReportDTO> resultsByIterationAndStatus,
                                                                                      List<StatusReportDTO> allStatuses) {
        // Iterations are told apart by name, so same-named iterations of several projects merge.
        Map<String, List<TestResultByIterationAndStatusReportDTO>> grouped = resultsByIterationAndStatus.stream()
                .collect(groupingBy(r -> r.getIteration().getName()));
        // The key set has no defined order, and build does no sorting of its own.
        return grouped.keySet().stream()
                .map(iterationName -> TestResultScorecardByIterationReportDTO.create(iterationName, grouped.get(iterationName), allStatuses))
                .collect(toList());
    }

    /**
     * Only the iteration name is projected, matching the grouping, so a row carries no iteration
     * id and no project.
     */
    private QBean<TestResultByIterationAndStatusReportDTO> getProjection() {
        return Projections.bean(TestResultByIterationAndStatusReportDTO.class,
                Projections.bean(IterationReportDTO.class,
                        ITERATION.name().as("name")
                ).as("iteration"),
                effort(), status(), quantity());
    }
}
