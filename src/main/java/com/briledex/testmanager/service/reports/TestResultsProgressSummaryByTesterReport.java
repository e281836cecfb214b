/*
 * Counts, per tester, how many test results matching a caller-supplied TQL filter are remaining
 * and how many are completed, judged by status name. build defines two summed CASE expressions,
 * projects them with the tester's user key into TesterProgressReportDTO beans, groups the query by
 * user key, and passes each row's user to the dependencies resolver before returning the rows
 * unchanged.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.TesterProgressReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.core.types.dsl.CaseBuilder;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.StringTemplate;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestResultsProgressSummaryByTesterReport {
    private final TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;

    @Autowired
    public TestResultsProgressSummaryByTesterReport(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    /**
     * The summary test results can be calculated as follows:
     *
     * <ul>
     * <li>{@code Remaining = Count_If(Status.Name == In Progress OR Status.Name == Not Executed)}</li>
     * <li>{@code Completed = Count_If(Status.Name != In Progress AND Status.Name != Not Executed)}</li>
     * </ul>
     *
     * @param tql the TQL query to filter results
     * @return list of testers and their completed and remaining test results summarised
     */
    public List<TesterProgressReportDTO> build(String tql) {
        // Each template emits its text verbatim into the SQL, giving quoted string literals for
        // the status-name comparisons below.
        final StringTemplate inProgress = Expressions.stringTemplate("'In Progress'");
        final StringTemplate notExecuted = Expressions.stringTemplate("'Not Executed'");

        // Each row adds one to remaining when its status is one of the two names and zero
        // otherwise; a tester with statuses Pass, Fail, In Progress and Not Executed gets
        // remaining 2 and completed 2.
        final NumberExpression<Integer> remainingExpression = new CaseBuilder()
                .when(TQLTables.TEST_RESULT_STATUS.name().eq(inProgress).or(TQLTables.TEST_RESULT_STATUS.name().eq(notExecuted)))
                .then(Expressions.ONE)
                .otherwise(Expressions.ZERO)
                .sum();

        // The complement of the remaining test, so the two sums together equal the tester's row
        // count, except that under SQL comparison rules a null status name fails both tests and is
        // counted in neither.
        final NumberExpression<Integer> completedExpression = new CaseBuilder()
                .when(TQLTables.TEST_RESULT_STATUS.name().ne(inProgress).and(TQLTables.TEST_RESULT_STATUS.name().ne(notExecuted)))
                .then(Expressions.ONE)
                .otherwise(Expressions.ZERO)
                .sum();

        final QBean<TesterProgressReportDTO> testerReportDTO = Projections.bean(
                TesterProgressReportDTO.class,
                Projections.bean(UserReportDTO.class, TQLTables.TEST_RESULT.userKey().as("key")).as("user"),
                remainingExpression.as("remaining"),
                completedExpression.as("completed")
        );

        // Grouping by user key gives one row per distinct key, and results with no user key are
        // gathered into a single group.
        List<TesterProgressReportDTO> results = this.tqlQueryRunner.select(testerReportDTO)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .groupBy(TQLTables.TEST_RESULT.userKey())
                .execute();

        jiraDependenciesResolver.addUserNames(results.stream()
                .map(TesterProgressReportDTO::getUser)
                .collect(Collectors.toList()));

        return results;
    }
}
