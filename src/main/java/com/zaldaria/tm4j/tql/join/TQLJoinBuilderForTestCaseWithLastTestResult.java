/*
 * Adds the last test result status to the test case joins as a left join, so cases without that
 * status remain.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestCaseWithLastTestResult extends TQLJoinBuilderForTestCase {

    @Override
    public SQLQuery build(SQLQuery query) {
        query = (SQLQuery) super.build(query)
            .leftJoin(TEST_CASE.lastTestResultStatus(), LAST_TEST_RESULT_STATUS);

        return query;
    }
}
