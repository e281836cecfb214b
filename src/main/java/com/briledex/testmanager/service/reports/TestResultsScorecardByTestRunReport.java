/*
 * Builds a scorecard of test results grouped by test run. One query is filtered by the caller's
 * TQL and limited to results that belong to a test run, and it returns a row per run and status
 * with summed effort and a count. The base class then supplies the statuses of the projects seen,
 * and the rows are folded into one entry per run. Jira issues from a separate query are attached
 * by run key, and per-status percentages are added. Issues and percentages must be set before
 * createScorecard, which reads the finished entries.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByTestRunAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByTestRunReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.reports.dto.TestRunReportDTO;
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

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

@Component
@Transactional
public class TestResultsScorecardByTestRunReport extends TestResultsScorecardReport {
    /**
     * Loads the Jira issues whose ids come from the trace-link rows handed to addIssues.
     */
    private final IssueManager issueManager;
    private final IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO;

    @Autowired
    public TestResultsScorecardByTestRunReport(TQLQueryRunner tqlQueryRunner,
                                               @ComponentImport IssueManager issueManager,
                                               StatusReportDAO statusReportDAO,
                                               IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO,
                                               ProjectDAO projectDAO
    ) {
        // The where-clause factory given to the base class is the one the shared build uses; build
        // below passes its own factory to its query.
        super(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult(), statusReportDAO, projectDAO);
        this.issueManager = issueManager;
        this.issuesReportedDuringTestingReportDAO = issuesReportedDuringTestingReportDAO;
    }

    public TestResultScorecardReportDTO build(String tql) {
        // Grouping by run key, run name and the four status columns yields one row per run and
        // status. For example, a run with 3 passed and 1 failed result gives two rows, with
        // quantities 3 and 1. The isNotNull condition keeps results with no test run out, so every
        // row has a run to group by.
        List<TestResultByTestRunAndStatusReportDTO> resultsByTestRunAndStatus =
                tqlQueryRunner.select(getProjection())
                        .from(TEST_RESULT)
                        .join(new TQLJoinBuilderForTestResult())
                        .with(new TQLWhereClauseFactoryForTestResult())
                        .where(tql)
                        .addCondition(TEST_RESULT.testRunId().isNotNull())
                        .groupBy(withStatus(
                                TEST_RUN.key(),
                                TEST_RUN.name()))
                        .execute();
        List<StatusReportDTO> allStatuses = getStatuses(resultsByTestRunAndStatus);

        List<TestResultScorecardByTestRunReportDTO> results = groupResultsByTestRun(resultsByTestRunAndStatus, allStatuses);
        // Issues come from a separate query keyed by test run key.
        addIssues(results, issuesReportedDuringTestingReportDAO.groupedByTestRun(tql), r -> r.getTestRun().getKey(), issueManager);
        // Percentages are worked out from each run's own execution summary, so they need the
        // grouped entries and must come after grouping.
        addPercentages(results);

        return createScorecard(results, allStatuses);
    }

    /**
     * Rows with equal TestRunReportDTO values become one entry, built from all of that run's
     * status rows. The entries follow the grouped map's key order, not the query's row order.
     */
    private List<TestResultScorecardByTestRunReportDTO> groupResultsByTestRun(List<TestResultByTestRunAndStatusReportDTO> resultsByTestRunAndStatus,
                                                                              List<StatusReportDTO> allStatuses) {
        Map<TestRunReportDTO, List<TestResultByTestRunAndStatusReportDTO>> grouped = resultsByTestRunAndStatus.stream()
                .collect(groupingBy((e) -> e.getTestRun()));

        return grouped.keySet().stream()
                .map(testRun ->
                        TestResultScorecardByTestRunReportDTO.create(testRun, grouped.get(testRun), allStatuses)
                ).collect(toList());
    }

    /**
     * The aliases must match the bean properties: key and name fill a TestRunReportDTO that is set
     * as testRun, beside the shared effort, status and quantity expressions.
     */
    private QBean<TestResultByTestRunAndStatusReportDTO> getProjection() {
        return Projections.bean(TestResultByTestRunAndStatusReportDTO.class,
                Projections.bean(TestRunReportDTO.class,
                        TEST_RUN.key().as("key"),
                        TEST_RUN.name().as("name")
                ).as("testRun"),
                effort(), status(), quantity());
    }
}
