/*
 * Filters the outer query to test cases that have a test result whose test run holds an integer
 * custom field value meeting the condition. The condition's single number is compared against the
 * integer column of the per-run custom field subquery. That subquery is nested in an exists over
 * test results correlated to the outer test case by key.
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

public class WhereTestRunInSubQueryIntegerNumberCustomField implements TQLWhereClause {
    private final List<Long> customFieldIds;


    public WhereTestRunInSubQueryIntegerNumberCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<? extends Number> value = condition.getValue();
        // The Number is passed through without conversion, unlike the decimal clause, which widens
        // it to double.
        Number valueNumber = value.getOne();
        SQLQuery subQuery = subQuery();
        // An operator that is not one of these five adds no comparison, so any stored value of the
        // configured fields satisfies the subquery.
        if (operator.isEq()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().eq(valueNumber));
        } else if (operator.isGt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().gt(valueNumber));
        } else if (operator.isGte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().goe(valueNumber));
        } else if (operator.isLt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().lt(valueNumber));
        } else if (operator.isLte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().loe(valueNumber));
        }

        // The inner join to TEST_RUN gives the custom field subquery the TEST_RUN.id it compares
        // against.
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
