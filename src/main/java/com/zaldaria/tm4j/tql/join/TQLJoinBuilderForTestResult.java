/*
 * Joins a query already holding TEST_RESULT to its test case and statuses, and to the optional
 * run, environment, iterations, priority and folders. Several other builders use it as their base.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestResult implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {
        // Two iteration aliases are joined, TEST_RESULT_ITERATION through the result and ITERATION
        // through its run, so the result's and the run's iteration stay distinct columns. Inner
        // joins drop a result that lacks a case, case status or result status.
        query = (SQLQuery) query.innerJoin(TEST_RESULT.testCase(), TEST_CASE)
            .innerJoin(TEST_CASE.status(), TEST_CASE_STATUS)
            .innerJoin(TEST_RESULT.status(), TEST_RESULT_STATUS)
            .leftJoin(TEST_CASE.priority(), TEST_CASE_PRIORITY)
            .leftJoin(TEST_RESULT.environment(), ENVIRONMENT)
            .leftJoin(TEST_RESULT.testRun(), TEST_RUN)
            .leftJoin(TEST_RESULT.iteration(), TEST_RESULT_ITERATION)
            .leftJoin(TEST_RUN.status(), TEST_RUN_STATUS)
            .leftJoin(TEST_RUN.iteration(), ITERATION)
            .leftJoin(TEST_CASE.folder(), TEST_CASE_FOLDER)
            .leftJoin(TEST_RUN.folder(), TEST_RUN_FOLDER);

        return query;
    }
}
