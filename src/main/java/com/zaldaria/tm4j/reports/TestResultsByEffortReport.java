/*
 * Sums the estimated and actual execution times of the test results that match a TQL filter into
 * one EffortReportDTO.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.EffortReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;

public abstract class TestResultsByEffortReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    public TestResultsByEffortReport(TQLQueryRunner tqlQueryRunner) {
        this(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsByEffortReport(TQLQueryRunner tqlQueryRunner, TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public EffortReportDTO build(String tql) {
        QBean<EffortReportDTO> projection = Projections.bean(EffortReportDTO.class,
                TEST_RESULT.estimatedTime().sum().as("estimated"),
                TEST_RESULT.executionTime().sum().as("actual")
        );
        List<EffortReportDTO> result = tqlQueryRunner.select(projection)
                .from(TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .execute();
        // With no groupBy the aggregate query returns a single row, so the first element is the
        // whole report; when no result matches, SQL SUM yields null, so both fields may be null.
        return result.get(0);
    }

}
