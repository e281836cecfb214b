/*
 * Expects TEST_CASE in the query and joins its status as required, plus its priority and folder as
 * optional, so cases lacking them remain.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestCase implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {
        return (SQLQuery) query.innerJoin(TEST_CASE.status(), TEST_CASE_STATUS)
            .leftJoin(TEST_CASE.priority(), TEST_CASE_PRIORITY)
            .leftJoin(TEST_CASE.folder(), TEST_CASE_FOLDER);
    }
}
