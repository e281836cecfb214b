/*
 * Counts test results per test run and result status with one grouped TQL query, then folds the
 * flat rows into one report entry per test run. build filters, joins and groups the results, and
 * groupResultsByTestRun buckets the rows by their test run bean. Results that have no test run id
 * are dropped in the query.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByTestRunAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByTestRunReportDTO;
import com.zaldaria.tm4j.reports.dto.TestRunReportDTO;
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
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN;

/**
 * Build reports for the TestResults entities grouping them by test run and test result status.
 *
 */
public abstract class TestResultsByTestRunReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    /**
     * Supplies a new TQLWhereClauseFactoryForTestResult; the two-argument constructor takes one
     * from the caller instead.
     */
    public TestResultsByTestRunReport(TQLQueryRunner tqlQueryRunner) {
        this(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsByTestRunReport(TQLQueryRunner tqlQueryRunner, TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public List<TestResultsByTestRunReportDTO> build(String tql) {

        // Each row carries the run key and name, the status name, color and i18n key, and the
        // count of status names; the aliases must match the bean property names.
        QBean<TestResultByTestRunAndStatusReportDTO> projection = Projections.bean(TestResultByTestRunAndStatusReportDTO.class,
                Projections.bean(TestRunReportDTO.class,
                        TEST_RUN.key().as("key"),
                        TEST_RUN.name().as("name"))
                        .as("testRun"),
                Projections.bean(StatusReportDTO.class,
                        TEST_RESULT_STATUS.name().as("name"),
                        TEST_RESULT_STATUS.color().as("color"),
                        TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                ).as("status"),
                TEST_RESULT_STATUS.name().count().as("quantity")
        );

        // addCondition keeps only results with a test run id, so results that are not in a run
        // never form a group with an empty run; groupBy covers every non-aggregated column.
        List<TestResultByTestRunAndStatusReportDTO> results = tqlQueryRunner
                .select(projection)
                .from(TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .addCondition(TEST_RESULT.testRunId().isNotNull())
                .groupBy(TEST_RUN.key(), TEST_RUN.name(), TEST_RESULT_STATUS.name(), TEST_RESULT_STATUS.color(), TEST_RESULT_STATUS.i18nKey())
                .execute();

        return groupResultsByTestRun(results);
    }

    /**
     * The key is the TestRunReportDTO itself, and each row gets its own instance, so rows of one
     * run merge only when that class compares runs by value; order follows the map's key
     * iteration.
     */
    private List<TestResultsByTestRunReportDTO> groupResultsByTestRun(List<TestResultByTestRunAndStatusReportDTO> results) {
        Map<TestRunReportDTO, List<TestResultByTestRunAndStatusReportDTO>> grouped = results.stream()
                .collect(Collectors.groupingBy(r -> r.getTestRun()));

        return grouped.keySet()
                .stream()
                .map(testRun -> TestResultsByTestRunReportDTO.createForTestRun(testRun, grouped.get(testRun)))
                .collect(Collectors.toList());
    }
}
