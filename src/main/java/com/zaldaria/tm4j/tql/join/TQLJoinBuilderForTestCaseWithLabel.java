/*
 * Joins test cases to their status, priority, folder and, through TEST_CASE_LABEL, their labels.
 * The first three joins repeat those of TQLJoinBuilderForTestCase.
 */
package com.zaldaria.tm4j.tql.join;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForTestCaseWithLabel implements TQLJoinBuilder {

    @Override
    public SQLQuery build(SQLQuery query) {
        // Label joins are left joins, so an unlabelled case keeps one row and a case with two
        // labels appears twice.
        query = (SQLQuery) query.innerJoin(TEST_CASE.status(), TEST_CASE_STATUS)
            .leftJoin(TEST_CASE.priority(), TEST_CASE_PRIORITY)
            .leftJoin(TEST_CASE.folder(), TEST_CASE_FOLDER)
            .leftJoin(TEST_CASE_LABEL).on(TEST_CASE.id().eq(TEST_CASE_LABEL.testCaseId()))
            .leftJoin(LABEL).on(TEST_CASE_LABEL.labelId().eq(LABEL.id()));

        return query;
    }
}
