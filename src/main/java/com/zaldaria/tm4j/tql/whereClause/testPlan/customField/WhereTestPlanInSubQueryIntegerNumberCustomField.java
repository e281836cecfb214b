/*
 * Restricts a query to rows that have at least one test result whose test case has the same key as
 * the outer test case and whose run is trace-linked to a test plan carrying a matching integer
 * custom field value. The custom field subquery from TestPlanCustomFieldUtil gets one comparison
 * for the condition's operator and number. It is then nested as an EXISTS inside a test result
 * subquery, which is in turn added to the caller's query as a second EXISTS.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan.customField;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestPlanInSubQueryIntegerNumberCustomField implements TQLWhereClause {
    /**
     * Custom field ids handed to TestPlanCustomFieldUtil each time append builds its subquery.
     */
    private final List<Long> customFieldIds;

    public WhereTestPlanInSubQueryIntegerNumberCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }


    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<? extends Number> tqlValue = condition.getValue();
        // The value is truncated to an int, so a condition value of 3.7 is compared as 3.
        int number = tqlValue.getOne().intValue();

        SQLQuery subQuery = customFieldSubQuery();

        // Only one of the five comparisons is applied; an operator matching none of them adds no
        // value filter to the subquery.
        if (operator.isEq()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().eq(number));
        } else if (operator.isGt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().gt(number));
        } else if (operator.isGte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().goe(number));
        } else if (operator.isLt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().lt(number));
        } else if (operator.isLte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().loe(number));
        }

        // The join chain runs result, its test case under the sub-query alias, run, trace link on
        // run id, then plan. The last where ties the subquery to the outer TEST_CASE by key.
        SQLQuery<String> sq = (SQLQuery) SQLExpressions
                .select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TRACE_LINK).on(TQLTables.TRACE_LINK.testRunId().eq(TQLTables.TEST_RUN.id()))
                .innerJoin(TQLTables.TRACE_LINK.testPlan(), TQLTables.TEST_PLAN)
                .where(subQuery.exists())
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));
        // The outer row is kept only when at least one such test result exists.
        query = query.where(sq.exists());
        return query;
    }

    private SQLQuery customFieldSubQuery() {
        return TestPlanCustomFieldUtil.customFieldSubQueryForTestResults(customFieldIds);
    }
}
