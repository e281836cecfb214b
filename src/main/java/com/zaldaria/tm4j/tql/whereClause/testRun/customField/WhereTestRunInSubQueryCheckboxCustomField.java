/*
 * Filters the outer query by whether any test result for the same test case key has a test run
 * holding a checkbox value of true in one of the configured fields. Conditions true and not-false
 * use exists. Conditions false and not-true use notExists. Any other condition leaves the query as
 * it was.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunInSubQueryCheckboxCustomField implements TQLWhereClause {
    private final List<Long> customFieldIds;

    public WhereTestRunInSubQueryCheckboxCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        SQLQuery customFieldSubQuery = customFieldSubQuery(condition);

        // TEST_CASE_SUB_QUERY is a separate alias for the test case table, so the inner join does
        // not clash with the outer TEST_CASE. The two are tied together only through equal keys.
        SQLQuery<String> subQuery = (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .where(customFieldSubQuery.exists())
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));

        // Not-false is handled like true: a case matches only if some run of it stores true.
        if (condition.isTrue() || condition.isNotFalse()) {
            query = query.where(subQuery.exists());
        } else if (condition.isFalse() || condition.isNotTrue()) {
            // With notExists, a case matches when none of its runs stores true, and that includes
            // cases whose runs store no value at all.
            query = query.where(subQuery.notExists());
        }

        return query;
    }

    private SQLQuery customFieldSubQuery(TQLCondition condition)  {
        return (SQLQuery) TestRunCustomFieldUtil.subQuery(customFieldIds)
                .where(TQLTables.CUSTOM_FIELD_VALUE.booleanValue().isTrue());
    }
}
