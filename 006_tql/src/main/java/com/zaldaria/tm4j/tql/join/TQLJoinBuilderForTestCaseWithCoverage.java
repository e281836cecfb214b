package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestCaseWithCoverage extends TQLJoinBuilderForTestCase {

    @Override
    public SQLQuery build(SQLQuery query) {
        // The inner type join fails on the null typeId of an unmatched row, so uncovered cases are
        // dropped.
        query = (SQLQuery) super.build(query)
            .leftJoin(TRACE_LINK).on(TRACE_LINK.testCaseId().eq(TEST_CASE.id()))
            .innerJoin(TRACE_LINK_TYPE).on(TRACE_LINK.typeId().eq(TRACE_LINK_TYPE.id()));
        return query;
    }
}
