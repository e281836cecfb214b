/*
 * Filters the outer query to test cases that have a test result whose test run holds a decimal
 * custom field value meeting the condition. The condition's single value is compared against the
 * decimal column inside the per-run custom field subquery. That subquery is nested in an exists
 * over test results matched to the outer test case by key.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunInSubQueryDecimalNumberCustomField implements TQLWhereClause {
    private final List<Long> customFieldIds;

    public WhereTestRunInSubQueryDecimalNumberCustomField(List<Long> customFieldIds) {

        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<? extends Number> value = condition.getValue();
        // The value is widened to double whatever numeric type the condition holds, so an input of
        // 3 is compared as 3.0.
        Double doubleValue = value.getOne().doubleValue();
        SQLQuery subQuery = subQuery();
        // Each operator maps directly to a QueryDSL comparison on decimalValue. Any other operator
        // adds no predicate, so any stored value of the field matches.
        if (operator.isEq()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.decimalValue().eq(doubleValue));
        } else if (operator.isGt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.decimalValue().gt(doubleValue));
        } else if (operator.isGte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.decimalValue().goe(doubleValue));
        } else if (operator.isLt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.decimalValue().lt(doubleValue));
        } else if (operator.isLte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.decimalValue().loe(doubleValue));
        }

        // Same result-level wrapper as the other test run clauses: a result of the same test case
        // key whose run has a matching value.
        SQLQuery<String> sq = (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .where(subQuery.exists())
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));

        query = query.where(sq.exists());
        return query;
    }

    private SQLQuery subQuery() {
        return TestRunCustomFieldUtil.subQuery(customFieldIds);
    }
}
