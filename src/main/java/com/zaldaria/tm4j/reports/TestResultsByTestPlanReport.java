/*
 * Counts test results per test plan and result status with one grouped TQL query, then folds the
 * flat rows into one report entry per test plan. Unlike the per-result reports, the query starts
 * from the trace-link table and uses its own join builder, and no Jira decoration follows. The
 * grouped list from groupResultsByTestPlan is returned as is.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestPlanReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByTestPlanAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByTestPlanReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultsGroupedByTestPlan;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_PLAN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT_STATUS;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;

/**
 * Build reports for the TestResults entities grouping them by test plan and test result status.
 *
 */
public abstract class TestResultsByTestPlanReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    /**
     * Supplies a new TQLWhereClauseFactoryForTestResult; the two-argument constructor takes one
     * from the caller instead.
     */
    public TestResultsByTestPlanReport(TQLQueryRunner tqlQueryRunner) {
        this(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsByTestPlanReport(TQLQueryRunner tqlQueryRunner, TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public List<TestResultsByTestPlanReportDTO> build(String tql) {

        // Each row carries the plan key and name, the status name, color and i18n key, and the
        // count of status names; the aliases must match the bean property names.
        QBean<TestResultByTestPlanAndStatusReportDTO> projection = Projections.bean(TestResultByTestPlanAndStatusReportDTO.class,
                Projections.bean(TestPlanReportDTO.class,
                        TEST_PLAN.key().as("key"),
                        TEST_PLAN.name().as("name"))
                        .as("testPlan"),
                Projections.bean(StatusReportDTO.class,
                        TEST_RESULT_STATUS.name().as("name"),
                        TEST_RESULT_STATUS.color().as("color"),
                        TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                ).as("status"),
                TEST_RESULT_STATUS.name().count().as("quantity")
        );

        // The query is rooted at TRACE_LINK, and TQLJoinBuilderForTestResultsGroupedByTestPlan
        // supplies the joins that reach plans and statuses; grouping by both plan key and name
        // keeps every selected plan column out of the aggregate.
        List<TestResultByTestPlanAndStatusReportDTO> results = tqlQueryRunner
                .select(projection)
                .from(TRACE_LINK)
                .join(new TQLJoinBuilderForTestResultsGroupedByTestPlan())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .groupBy(TEST_PLAN.key(), TEST_PLAN.name(), TEST_RESULT_STATUS.name(), TEST_RESULT_STATUS.color(), TEST_RESULT_STATUS.i18nKey())
                .execute();

        return groupResultsByTestPlan(results);
    }

    /**
     * The key is the TestPlanReportDTO itself, and each row gets its own instance from the
     * projection, so rows of one plan merge only when that class compares plans by value; output
     * order follows the map's key iteration.
     */
    private List<TestResultsByTestPlanReportDTO> groupResultsByTestPlan(List<TestResultByTestPlanAndStatusReportDTO> results) {
        Map<TestPlanReportDTO, List<TestResultByTestPlanAndStatusReportDTO>> grouped = results.stream()
                .collect(Collectors.groupingBy(r -> r.getTestPlan()));

        return grouped.keySet()
                .stream()
                .map(testPlan -> TestResultsByTestPlanReportDTO.createForTestPlan(testPlan, grouped.get(testPlan)))
                .collect(Collectors.toList());
    }
}
