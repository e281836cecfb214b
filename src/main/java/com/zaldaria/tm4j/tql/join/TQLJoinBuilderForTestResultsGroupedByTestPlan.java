/*
 * Starts from TRACE_LINK and joins its plan and run, the plan status and the run's results, then
 * applies the test result joins.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestResultsGroupedByTestPlan implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {

        // TEST_RESULT must be joined before the base builder runs, because every join that builder
        // adds starts from TEST_RESULT or a table reached through it.
        query = (SQLQuery) query.innerJoin(TRACE_LINK.testPlan(), TEST_PLAN)
            .innerJoin(TRACE_LINK.testRun(), TEST_RUN)
            .leftJoin(TEST_PLAN.status(), TEST_PLAN_STATUS)
            .innerJoin(TEST_RESULT).on(TEST_RESULT.testRunId().eq(TEST_RUN.id()));

        TQLJoinBuilderForTestResult defaultJoinBuilder = new TQLJoinBuilderForTestResult();

        return defaultJoinBuilder.build(query);
    }
}
