/*
 * Builds the correlated subquery that the test-result custom-field classes share: value ids of the
 * given custom fields that belong to the outer query's TEST_RESULT row, matched through a second
 * test result alias.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult.customField;

import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

class TestResultCustomFieldUtil {
    static SQLQuery subQuery(List<Long> customFieldIds) {
        return (SQLQuery) SQLExpressions.select(CUSTOM_FIELD_VALUE.id())
            .from(CUSTOM_FIELD_VALUE)
            .innerJoin(CUSTOM_FIELD_VALUE.testResult(), TEST_RESULT_SUB_QUERY)
            .where(CUSTOM_FIELD_VALUE.customFieldId().in(customFieldIds))
            .where(TEST_RESULT_SUB_QUERY.id().eq(TEST_RESULT.id()));
    }
}
