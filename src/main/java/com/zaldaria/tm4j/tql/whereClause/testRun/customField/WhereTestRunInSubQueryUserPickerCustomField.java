/*
 * Filters a query on user-picker custom field values of test runs, matched through any test result
 * whose test case has the same key as the outer query's test case. A value sub-query limited to
 * the condition's list is nested inside a result query, and the operator turns that into EXISTS or
 * NOT EXISTS.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunInSubQueryUserPickerCustomField implements TQLWhereClause {

    private final List<Long> customFieldIds;

    public WhereTestRunInSubQueryUserPickerCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        SQLQuery subQuery = subQuery(condition);

        // Results are joined to a separately aliased test case, so the key comparison ties each
        // result to the outer test case; a result counts only when the value sub-query returns a
        // row.
        SQLQuery<String> sq = (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id()).from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .where(subQuery.exists())
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));

        if (operator.isIn()) {
            return query.where(sq.exists());
        } else if (operator.isNotIn()) {
            return query.where(sq.notExists());
        }

        // Operators other than IN and NOT IN leave the query unchanged.
        return query;
    }

    private SQLQuery subQuery(TQLCondition condition) {
        return (SQLQuery) TestRunCustomFieldUtil.subQuery(customFieldIds)
                .where(TQLTables.CUSTOM_FIELD_VALUE.castStringValue().in(condition.getValue().getList()));
    }
}
