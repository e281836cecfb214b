package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestCaseWithCoverage extends TQLJoinBuilderForTestCase {

    @Override
    public SQLQuery build(SQLQuery query) {
        // Both joins are left joins, so a case without a trace link keeps one row with null link
        // columns.
        query = (SQLQuery) super.build(query)
            .leftJoin(TRACE_LINK).on(TRACE_LINK.testCaseId().eq(TEST_CASE.id()))
            .leftJoin(TRACE_LINK_TYPE).on(TRACE_LINK.typeId().eq(TRACE_LINK_TYPE.id()));
        return query;
    }
}
