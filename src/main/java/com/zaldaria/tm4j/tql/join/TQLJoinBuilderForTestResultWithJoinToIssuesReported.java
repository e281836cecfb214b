/*
 * Adds an inner join to TRACE_LINK by result to the test result joins, keeping only results that
 * have a link.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestResultWithJoinToIssuesReported extends TQLJoinBuilderForTestResult {

    @Override
    public SQLQuery build(SQLQuery query) {
        query = super.build(query);
        // QueryDSL joins change the query itself, so the join holds even though the returned value
        // is not kept.
        query.innerJoin(TRACE_LINK).on(TRACE_LINK.testResultId().eq(TEST_RESULT.id()));

        return query;
    }
}
