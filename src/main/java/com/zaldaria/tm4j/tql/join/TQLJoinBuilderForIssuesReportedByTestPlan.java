/*
 * Reuses the issues-reported joins, then links each test run to its test plans through
 * TRACE_LINK_TEST_RUN_TEST_PLAN.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForIssuesReportedByTestPlan implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {
        TQLJoinBuilderForIssuesReported tqlJoinBuilderForIssuesReported = new TQLJoinBuilderForIssuesReported();
        // Runs first so TEST_RUN is in the query before the plan link condition refers to it.
        query = tqlJoinBuilderForIssuesReported.build(query);

        // Inner joins drop results with no run or no linked plan, and a run in two plans yields
        // two rows.
        query = (SQLQuery) query.innerJoin(TRACE_LINK_TEST_RUN_TEST_PLAN)
            .on(TRACE_LINK_TEST_RUN_TEST_PLAN.testRunId().eq(TEST_RUN.id()))
            .innerJoin(TEST_PLAN)
            .on(TEST_PLAN.id().eq(TRACE_LINK_TEST_RUN_TEST_PLAN.testPlanId()));

        return query;
    }
}
