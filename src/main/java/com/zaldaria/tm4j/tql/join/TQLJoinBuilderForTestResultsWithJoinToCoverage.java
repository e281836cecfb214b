/*
 * Applies the test result joins, then requires a trace link, with its link type, on each result's
 * test case.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestResultsWithJoinToCoverage implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {
        TQLJoinBuilderForTestResult tqlJoinBuilderForTestResult = new TQLJoinBuilderForTestResult();
        query = tqlJoinBuilderForTestResult.build(query);

        // The returned value is ignored because the join changes the query itself. The inner joins
        // drop results whose case has no link, and each link adds a row.
        query.innerJoin(TRACE_LINK).on(TRACE_LINK.testCaseId().eq(TEST_CASE.id()))
            .innerJoin(TRACE_LINK_TYPE).on(TRACE_LINK.typeId().eq(TRACE_LINK_TYPE.id()));

        return query;
    }
}
