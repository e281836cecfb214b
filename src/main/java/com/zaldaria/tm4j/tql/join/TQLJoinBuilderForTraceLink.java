/*
 * Starting from TRACE_LINK, left joins the linked test case, run and plan, then their statuses,
 * priority, last result status, iteration and folders. Because these are left joins, a link that
 * points only to a case, or only to a run, still yields a row.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTraceLink implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {

        // Case and run are joined before their own attributes, whose joins go through them. The
        // link type is the only inner join, so a link without a matching type is dropped.
        query = (SQLQuery) query
            .leftJoin(TRACE_LINK.testCase(), TEST_CASE)
            .leftJoin(TRACE_LINK.testRun(), TEST_RUN)
            .leftJoin(TRACE_LINK.testPlan(), TEST_PLAN)

            .leftJoin(TEST_CASE.status(), TEST_CASE_STATUS)
            .leftJoin(TEST_CASE.priority(), TEST_CASE_PRIORITY)
            .leftJoin(TEST_CASE.lastTestResultStatus(), LAST_TEST_RESULT_STATUS)

            .leftJoin(TEST_RUN.status(), TEST_RUN_STATUS)
            .leftJoin(TEST_RUN.iteration(), ITERATION)

            .leftJoin(TEST_CASE.folder(), TEST_CASE_FOLDER)
            .leftJoin(TEST_RUN.folder(), TEST_RUN_FOLDER)

            .innerJoin(TRACE_LINK_TYPE).on(TRACE_LINK.typeId().eq(TRACE_LINK_TYPE.id()));

        return query;
    }
}
