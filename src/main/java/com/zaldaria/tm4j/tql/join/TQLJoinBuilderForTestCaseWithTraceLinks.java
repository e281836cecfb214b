/*
 * Applies the test case joins, then left joins TRACE_LINK on the test case.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestCaseWithTraceLinks implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {
        TQLJoinBuilderForTestCase tqlJoinBuilderForTestCase = new TQLJoinBuilderForTestCase();
        SQLQuery joinStatement = tqlJoinBuilderForTestCase.build(query);
        // The left join keeps cases without links, while each link adds a row, so a case with
        // three links gives three rows.
        joinStatement = (SQLQuery) joinStatement.leftJoin(TRACE_LINK).on(TRACE_LINK.testCaseId().eq(TEST_CASE.id()));

        return joinStatement;
    }
}
