/*
 * Left joins a query that already holds TEST_RUN to the run's status, iteration and folder, so
 * runs missing any of these are kept.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestRun implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {
        query = (SQLQuery) query.leftJoin(TEST_RUN.status(), TEST_RUN_STATUS)
            .leftJoin(TEST_RUN.iteration(), ITERATION)
            .leftJoin(TEST_RUN.folder(), TEST_RUN_FOLDER);
        return query;
    }
}
