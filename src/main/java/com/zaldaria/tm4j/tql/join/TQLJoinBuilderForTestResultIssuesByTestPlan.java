/*
 * Starts from the issues-reported joins over TRACE_LINK, then adds each run's test plan through
 * TRACE_LINK_TEST_CASE, plus the plan status.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestResultIssuesByTestPlan implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {
        TQLJoinBuilderForIssuesReported tqlJoinBuilderForIssuesReported = new TQLJoinBuilderForIssuesReported();
        // Inner joins on the plan link drop results with no run or no plan, while the plan status
        // stays optional.
        query = (SQLQuery) tqlJoinBuilderForIssuesReported.build(query)
                .innerJoin(TRACE_LINK_TEST_CASE).on(TRACE_LINK_TEST_CASE.testRunId().eq(TEST_RUN.id()))
                .innerJoin(TEST_PLAN).on(TRACE_LINK_TEST_CASE.testPlanId().eq(TEST_PLAN.id()))
                .leftJoin(TEST_PLAN.status(), TEST_PLAN_STATUS);

        return query;
    }
}
