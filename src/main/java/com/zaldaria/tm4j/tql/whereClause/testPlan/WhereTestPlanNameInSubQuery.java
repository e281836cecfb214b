/*
 * Keeps test cases that have a test result whose run is linked through TRACE_LINK to a test plan
 * with a matching name. One correlated subquery is tied to the outer TEST_CASE by key through the
 * TEST_CASE_SUB_QUERY alias. It receives a name predicate for each operator and becomes EXISTS or
 * NOT EXISTS.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestPlanNameInSubQuery extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> names = condition.getValue().getList();

        SQLQuery<String> subQuery = (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TRACE_LINK).on(TQLTables.TRACE_LINK.testRunId().eq(TQLTables.TEST_RUN.id()))
                .innerJoin(TQLTables.TRACE_LINK.testPlan(), TQLTables.TEST_PLAN)
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));


        // EQ reads only names.get(0), so it needs at least one value. NOT IN keeps a test case
        // when none of its results reach a listed plan, which includes test cases with no results
        // at all.
        if (operator.isEq()) {
            return query.where(subQuery.where(TQLTables.TEST_PLAN.name().eq(names.get(0))).exists());
        } else if (operator.isIn()) {
            return query.where(subQuery.where(TQLTables.TEST_PLAN.name().in(names)).exists());
        } else if (operator.isNotIn()) {
            return query.where(subQuery.where(TQLTables.TEST_PLAN.name().in(names)).notExists());
        }

        return query;
    }
}
