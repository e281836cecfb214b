/*
 * Counts test results per automated flag and result status with one grouped TQL query, then folds
 * the rows into one report entry per type. build selects and groups on the result's automated
 * column, and groupResultsByType buckets the rows by their TypeReportDTO. No Jira decoration is
 * applied, so the grouped list is returned as is.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByTypeAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByTypeReportDTO;
import com.zaldaria.tm4j.reports.dto.TypeReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT_STATUS;

/**
 * Build reports for the TestResults entities grouping them by type (automated or not) and test result status.
 *
 */
public abstract class TestResultsByTypeReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    /**
     * Supplies a new TQLWhereClauseFactoryForTestResult; the two-argument constructor takes one
     * from the caller instead.
     */
    public TestResultsByTypeReport(TQLQueryRunner tqlQueryRunner) {
        this(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsByTypeReport(TQLQueryRunner tqlQueryRunner, TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public List<TestResultsByTypeReportDTO> build(String tql) {

        // The type bean is filled only with the automated flag; the status columns and the count
        // of status names fill the rest of each row.
        QBean<TestResultByTypeAndStatusReportDTO> projection = Projections.bean(TestResultByTypeAndStatusReportDTO.class,
                Projections.bean(TypeReportDTO.class, TEST_RESULT.automated().as("automated")).as("type"),
                Projections.bean(StatusReportDTO.class,
                        TEST_RESULT_STATUS.name().as("name"),
                        TEST_RESULT_STATUS.color().as("color"),
                        TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                        ).as("status"),
                TEST_RESULT_STATUS.name().count().as("quantity")
        );

        // One row per distinct automated value and status, so there are at most as many type
        // groups as distinct values of that column; for example, automated and manual results each
        // with passed and failed statuses give four rows.
        List<TestResultByTypeAndStatusReportDTO> resultsByUserAndStatus = tqlQueryRunner
                .select(projection)
                .from(TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .groupBy(TEST_RESULT.automated(), TEST_RESULT_STATUS.name(), TEST_RESULT_STATUS.color(), TEST_RESULT_STATUS.i18nKey())
                .execute();

        return groupResultsByType(resultsByUserAndStatus);
    }

    /**
     * The key is the TypeReportDTO itself, and each row gets its own instance, so the four example
     * rows fold into two entries only when that class compares by value; order follows the map's
     * key iteration.
     */
    private List<TestResultsByTypeReportDTO> groupResultsByType(List<TestResultByTypeAndStatusReportDTO> resultsByUserAndStatus) {
        Map<TypeReportDTO, List<TestResultByTypeAndStatusReportDTO>> grouped = resultsByUserAndStatus.stream()
                .collect(Collectors.groupingBy(TestResultByTypeAndStatusReportDTO::getType));

        return grouped.keySet()
                .stream()
                .map(type -> TestResultsByTypeReportDTO.createForType(type, grouped.get(type)))
                .collect(Collectors.toList());
    }
}
