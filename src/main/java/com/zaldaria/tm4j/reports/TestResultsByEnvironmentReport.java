/*
 * Counts test results matching a TQL filter per environment name and result status, then folds the
 * flat rows into one entry per environment. The query returns one row per environment and status
 * pair with its count, and groupResultsByEnvironment gathers the rows of each environment into a
 * TestResultsByEnvironmentReportDTO.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.EnvironmentReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByEnvironmentAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByEnvironmentReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.ENVIRONMENT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT_STATUS;

public abstract class TestResultsByEnvironmentReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    public TestResultsByEnvironmentReport(TQLQueryRunner tqlQueryRunner) {
        this(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsByEnvironmentReport(TQLQueryRunner tqlQueryRunner,
                                          TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public List<TestResultsByEnvironmentReportDTO> build(String tql) {
        // quantity is the count of non-null status names within each environment and status group.
        QBean<TestResultByEnvironmentAndStatusReportDTO> projection = Projections.bean(TestResultByEnvironmentAndStatusReportDTO.class
                , Projections.bean(EnvironmentReportDTO.class,
                        ENVIRONMENT.name().as("name")
                ).as("environment")
                , Projections.bean(StatusReportDTO.class,
                        TEST_RESULT_STATUS.name().as("name"),
                        TEST_RESULT_STATUS.color().as("color"),
                        TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                ).as("status")
                , TEST_RESULT_STATUS.name().count().as("quantity")
        );

        // The groupBy lists every non-aggregated column, so rows such as (env A, Pass, 5) and (env
        // A, Fail, 2) come back separately and are merged in the next step.
        List<TestResultByEnvironmentAndStatusReportDTO> results = tqlQueryRunner.select(projection)
                .from(TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .groupBy(ENVIRONMENT.name(), TEST_RESULT_STATUS.name(), TEST_RESULT_STATUS.color(), TEST_RESULT_STATUS.i18nKey())
                .execute();

        return groupResultsByEnvironment(results);
    }

    /**
     * The order of the returned entries follows the grouped map's key set, which groupingBy does
     * not guarantee, so a caller needing a fixed order has to sort.
     */
    private List<TestResultsByEnvironmentReportDTO> groupResultsByEnvironment(List<TestResultByEnvironmentAndStatusReportDTO> results) {
        // Environments are keyed by name alone, so two environments with the same name are merged.
        Map<EnvironmentReportDTO, List<TestResultByEnvironmentAndStatusReportDTO>> grouped = results.stream().collect(Collectors.groupingBy(r -> r.getEnvironment()));
        // Only the environment name is passed on, together with every status row for that
        // environment.
        return grouped.keySet().stream()
                .map(env -> TestResultsByEnvironmentReportDTO.createForEnvironment(env.getName(), grouped.get(env)))
                .collect(Collectors.toList());
    }
}
