/*
 * Sums the estimated and actual execution time of the test results matched by a TQL string, one
 * row per value of the user column chosen by TesterReportParam. The same column drives both the
 * GROUP BY and the key of the projected UserReportDTO. After the query, all user objects go to
 * JiraDependenciesResolver in one call, and the returned rows are those same objects.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.EffortByTesterReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.reports.utils.TesterReportParam;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.core.types.dsl.StringPath;

import java.util.List;
import java.util.stream.Collectors;

public abstract class TestResultsEffortByTesterReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    public TestResultsEffortByTesterReport(TQLQueryRunner tqlQueryRunner,
                                           JiraDependenciesResolver jiraDependenciesResolver) {
        this(tqlQueryRunner, jiraDependenciesResolver, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsEffortByTesterReport(TQLQueryRunner tqlQueryRunner,
                                           JiraDependenciesResolver jiraDependenciesResolver,
                                           TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public List<EffortByTesterReportDTO> build(String tql) {
        // Groups by the user who executed each result by default.
        return build(tql, TesterReportParam.EXECUTED_BY);
    }

    public List<EffortByTesterReportDTO> build(String tql, TesterReportParam tester) {
        // A null tester falls back to EXECUTED_BY, so the query always has a grouping column.
        StringPath groupByColumn = getGroupByColumn(tester);
        // SQL SUM skips null times, so each total covers only the rows that have a value in that
        // group.
        QBean<EffortByTesterReportDTO> projection = Projections.bean(
                EffortByTesterReportDTO.class,
                Projections.bean(UserReportDTO.class, groupByColumn.as("key")).as("user"),
                TQLTables.TEST_RESULT.estimatedTime().sum().as("estimated"),
                TQLTables.TEST_RESULT.executionTime().sum().as("actual")
        );
        List<EffortByTesterReportDTO> result = tqlQueryRunner.select(projection)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .groupBy(groupByColumn)
                .execute();
        // The resolver receives the same user objects the rows hold, so any decoration shows in
        // the returned list.
        jiraDependenciesResolver.decorateUsers(result.stream().map(r -> r.getUser()).collect(Collectors.toList()));
        return result;
    }

    private StringPath getGroupByColumn(TesterReportParam tester) {
        if (tester == null) {
            return TesterReportParam.EXECUTED_BY.getGroupByColumn();
        }
        return tester.getGroupByColumn();
    }

}
