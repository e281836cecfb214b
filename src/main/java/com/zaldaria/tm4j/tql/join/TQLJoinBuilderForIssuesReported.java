/*
 * Joins test results onto a query that must already reference TRACE_LINK, then joins each result's
 * test case, case and result statuses, and the optional priority, environment, run, run status,
 * iteration and folders.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForIssuesReported implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {

        // Inner joins drop a link whose result, test case, case status or result status is
        // missing; left joins keep the row with null columns when priority, environment, run,
        // iteration or folder is absent. TEST_RUN is joined before its status, iteration and
        // folder because their joins go through it.
        query = (SQLQuery) query.innerJoin(TEST_RESULT)
            .on(TEST_RESULT.id().eq(TRACE_LINK.testResultId()))
            .innerJoin(TEST_RESULT.testCase(), TEST_CASE)
            .innerJoin(TEST_CASE.status(), TEST_CASE_STATUS)
            .innerJoin(TEST_RESULT.status(), TEST_RESULT_STATUS)
            .leftJoin(TEST_CASE.priority(), TEST_CASE_PRIORITY)
            .leftJoin(TEST_RESULT.environment(), ENVIRONMENT)
            .leftJoin(TEST_RESULT.testRun(), TEST_RUN)
            .leftJoin(TEST_RUN.status(), TEST_RUN_STATUS)
            .leftJoin(TEST_RUN.iteration(), ITERATION)
            .leftJoin(TEST_CASE.folder(), TEST_CASE_FOLDER)
            .leftJoin(TEST_RUN.folder(), TEST_RUN_FOLDER);

        return query;
    }
}
