/*
 * Supplies the shared correlated subquery that the test case custom field filters build on.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase.customField;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.CUSTOM_FIELD_VALUE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE_SUB_QUERY;

import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

class TestCaseCustomFieldUtil {

    /**
     * Selects values of the given custom fields that belong to the latest version of a test case
     * with the outer TEST_CASE's key. A filter on any version of a test case therefore checks the
     * values stored on its newest version.
     */
    static SQLQuery subQuery(List<Long> customFieldIds) {
        SQLQuery subQuery = (SQLQuery) SQLExpressions
                .select(CUSTOM_FIELD_VALUE.id())
                .from(CUSTOM_FIELD_VALUE)
                .innerJoin(CUSTOM_FIELD_VALUE.testCase(), TEST_CASE_SUB_QUERY)
                .where(CUSTOM_FIELD_VALUE.customFieldId().in(customFieldIds))
                .where(TEST_CASE_SUB_QUERY.key().eq(TEST_CASE.key()))
                .where(TEST_CASE_SUB_QUERY.latestVersion().isTrue());

        return subQuery;
    }
}
