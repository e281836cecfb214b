/*
 * Holds the query pieces and post-processing shared by the scorecard reports. Subclasses select
 * test results with a projection that combines their own dimension with effort, status and
 * quantity. They group by that dimension plus the status columns from withStatus, so each row is
 * one dimension value and status. They then call getStatuses, group rows into entries, attach
 * issues, call addPercentages, and finally call createScorecard on the finished entries.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.EffortReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusSummaryReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByEntityReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactory;
import com.atlassian.jira.issue.IssueManager;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.reports.dao.StatusReportDAO;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import static com.zaldaria.tm4j.domain.common.utils.StreamUtils.distinctByKey;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT_STATUS;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static com.briledex.testmanager.service.reports.utils.JiraIssueTransformer.createIssuesSummaryReportDTO;
import static java.util.stream.Collectors.toList;

public class TestResultsScorecardReport {
    /**
     * Protected so that subclasses can write queries with their own joins and conditions.
     */
    protected final TQLQueryRunner tqlQueryRunner;
    /**
     * Used only by build; subclasses choose it through the constructor.
     */
    private final TQLWhereClauseFactory tqlWhereClauseFactory;
    private final StatusReportDAO statusReportDAO;
    private final ProjectDAO projectDAO;

    public TestResultsScorecardReport(TQLQueryRunner tqlQueryRunner, TQLWhereClauseFactory tqlWhereClauseFactory,
                               StatusReportDAO statusReportDAO, ProjectDAO projectDAO) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
        this.statusReportDAO = statusReportDAO;
        this.projectDAO = projectDAO;
    }

    /**
     * Selects the projection from test results with the standard joins, filters by the TQL string
     * and groups by the given columns. The returned list holds instances of the projection's bean
     * class.
     */
    public List build(String tql, QBean projection, Expression[] groupBy) {
        return tqlQueryRunner.select(projection)
                .from(TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .groupBy(groupBy)
                .execute();
    }

    /** The estimated and actual time of a group's results, summed. */
    protected static Expression<EffortReportDTO> effort() {
        return Projections.bean(EffortReportDTO.class,
                TEST_RESULT.estimatedTime().sum().as("estimated"),
                TEST_RESULT.executionTime().sum().as("actual")
        ).as("effort");
    }

    /** A group's status; its columns are in every scorecard's group by (see withStatus). */
    protected static Expression<StatusReportDTO> status() {
        return Projections.bean(StatusReportDTO.class,
                TEST_RESULT_STATUS.name().as("name"),
                TEST_RESULT_STATUS.i18nKey().as("i18nKey"),
                TEST_RESULT_STATUS.color().as("color"),
                TEST_RESULT_STATUS.projectId().as("projectId")
        ).as("status");
    }

    /** The number of results in a group. */
    protected static Expression<Long> quantity() {
        // Counting the status name counts the group's rows that have a status name.
        return TEST_RESULT_STATUS.name().count().as("quantity");
    }

    /** The group by of a scorecard: the columns of its dimension, then the status columns. */
    protected static Expression<?>[] withStatus(Expression<?>... columns) {
        // status() selects exactly these four columns, so grouping by them keeps the select valid
        // and splits every dimension value by status.
        return Stream.concat(Arrays.stream(columns), Stream.of(TEST_RESULT_STATUS.name(), TEST_RESULT_STATUS.i18nKey(),
                TEST_RESULT_STATUS.color(), TEST_RESULT_STATUS.projectId())).toArray(Expression<?>[]::new);
    }

    /**
     * Takes the distinct project ids from the rows' statuses, loads every status of those projects
     * and keeps one status per name. For example, two projects that both define a status named
     * Pass yield a single Pass entry.
     */
    protected List<StatusReportDTO> getStatuses(List<? extends StatusSummaryReportDTO> results) {
        List<Long> projectIds = results.parallelStream()
                .map(StatusSummaryReportDTO::getStatus)
                .map(StatusReportDTO::getProjectId)
                .map(Number::longValue)
                .distinct()
                .collect(toList());

        return statusReportDAO.allStatuses(projectIds).parallelStream()
                .filter(distinctByKey(StatusReportDTO::getName))
                .collect(toList());
    }

    protected TestResultScorecardReportDTO createScorecard(List results, List<StatusReportDTO> allStatuses) {
        TestResultScorecardReportDTO scorecard = new TestResultScorecardReportDTO();
        scorecard.setData(results);

        // With no entries, the scorecard has empty data and totals are never calculated.
        if (!results.isEmpty()) {
            scorecard.calculateTotals(results, allStatuses);
        }

        return scorecard;
    }

    /**
     * Each element must be a TestResultScorecardByEntityReportDTO, or the cast consumer fails.
     * Percentages are worked out within each entry's own status results.
     */
    protected void addPercentages(List results) {
        results.forEach((Consumer<TestResultScorecardByEntityReportDTO>) result ->
                StatusSummaryReportDTO.addPercentages(result.getExecutionsSummary().getResults()));
    }

    /**
     * Sets on each result the Jira issues of the trace-link rows grouped under its key. A result
     * whose key has no rows keeps no issues. An issue linked by several rows is loaded once.
     */
    protected <R extends TestResultScorecardByEntityReportDTO, K> void addIssues(List<R> results, Map<K, List<Tuple>> traceLinksByKey,
                                                                              Function<R, K> key, IssueManager issueManager) {
        results.forEach(result -> {
            List<Tuple> tuples = traceLinksByKey.get(key.apply(result));
            // A key with no rows leaves the entry's issues untouched.
            if (tuples != null) {
                // distinct drops repeated ids, so three rows linking issue 7 load issue 7 once.
                List<Long> issueIds = tuples.stream()
                        .map(t -> Long.valueOf(t.get(TRACE_LINK.issueId())))
                        .distinct()
                        .collect(toList());

                result.setIssues(createIssuesSummaryReportDTO(issueManager.getIssueObjects(issueIds)));
            }
        });
    }
}
