/*
 * Extends the test result joins with each test case's labels through TEST_CASE_LABEL.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestResultWithLabel extends TQLJoinBuilderForTestResult {

    @Override
    public SQLQuery build(SQLQuery query) {
        query = super.build(query);
        // Inner joins drop results whose case has no label, and a case with two labels doubles its
        // rows.
        query.innerJoin(TEST_CASE_LABEL).on(TEST_CASE_LABEL.testCaseId().eq(TEST_CASE.id()))
            .innerJoin(LABEL).on(LABEL.id().eq(TEST_CASE_LABEL.labelId()));

        return query;
    }
}
