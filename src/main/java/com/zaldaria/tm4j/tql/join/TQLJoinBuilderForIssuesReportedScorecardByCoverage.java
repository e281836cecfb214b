/*
 * Applies the issues-reported joins, then joins TRACE_LINK_TEST_CASE on each result's test case.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForIssuesReportedScorecardByCoverage implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {
        TQLJoinBuilderForIssuesReported tqlJoinBuilderForIssuesReported = new TQLJoinBuilderForIssuesReported();
        query = tqlJoinBuilderForIssuesReported.build(query);

        // A left join keeps results whose case has no such link, with null link columns.
        query = (SQLQuery) query.leftJoin(TRACE_LINK_TEST_CASE).on(TRACE_LINK_TEST_CASE.testCaseId().eq(TEST_CASE.id()));

        return query;
    }
}
