/*
 * Builds the issues-reported join chain anchored on TRACE_LINK_ISSUE_REPORTED instead of
 * TRACE_LINK, so the incoming query must already reference that table. It then joins TRACE_LINK a
 * second time, this time as the coverage links of each result's test case, together with each
 * link's type.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForIssuesReportedByCoverage implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {

        // Apart from the anchor table, the joins match TQLJoinBuilderForIssuesReported. The last
        // two inner joins drop results whose test case has no link of a known type, and a case
        // with three links yields three rows per result.
        query = (SQLQuery) query.innerJoin(TEST_RESULT)
            .on(TEST_RESULT.id().eq(TRACE_LINK_ISSUE_REPORTED.testResultId()))
            .innerJoin(TEST_RESULT.testCase(), TEST_CASE)
            .innerJoin(TEST_CASE.status(), TEST_CASE_STATUS)
            .innerJoin(TEST_RESULT.status(), TEST_RESULT_STATUS)
            .leftJoin(TEST_CASE.priority(), TEST_CASE_PRIORITY)
            .leftJoin(TEST_RESULT.environment(), ENVIRONMENT)
            .leftJoin(TEST_RESULT.testRun(), TEST_RUN)
            .leftJoin(TEST_RUN.status(), TEST_RUN_STATUS)
            .leftJoin(TEST_RUN.iteration(), ITERATION)
            .leftJoin(TEST_CASE.folder(), TEST_CASE_FOLDER)
            .leftJoin(TEST_RUN.folder(), TEST_RUN_FOLDER)
            .innerJoin(TRACE_LINK).on(TRACE_LINK.testCaseId().eq(TEST_CASE.id()))
            .innerJoin(TRACE_LINK_TYPE).on(TRACE_LINK.typeId().eq(TRACE_LINK_TYPE.id()));

        return query;
    }
}
