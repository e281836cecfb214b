/*
 * Keeps test cases having at least one test result whose run is linked through TRACE_LINK to a
 * test plan that carries any of the given labels. append builds a correlated subquery, nests
 * labelSubQuery inside it for the label check, and wraps it in EXISTS for IN or NOT EXISTS for NOT
 * IN.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestPlanLabelInSubQuery extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> labelNames = condition.getValue().getList();

        // Correlated on TEST_CASE.key(), so the outer query must have TEST_CASE in scope; the
        // TEST_CASE_SUB_QUERY alias keeps the inner test case rows apart from the outer ones.
        SQLQuery<String> subQuery = (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TRACE_LINK).on(TQLTables.TRACE_LINK.testRunId().eq(TQLTables.TEST_RUN.id()))
                .innerJoin(TQLTables.TRACE_LINK.testPlan(), TQLTables.TEST_PLAN)
                .where(labelSubQuery(labelNames).exists())
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));

        // EQ and any other operator add no filter.
        if (operator.isIn()) {
            return query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        }
        return query;
    }

    /**
     * Matches when the enclosing subquery's TEST_PLAN has any listed label; for example, labels
     * [a, b] match a plan labelled only b.
     */
    private SQLQuery labelSubQuery(List<String> labelNames) {
        return (SQLQuery) SQLExpressions.select(TQLTables.TEST_PLAN_LABEL.testPlanId())
                .from(TQLTables.TEST_PLAN_LABEL)
                .innerJoin(TQLTables.TEST_PLAN_LABEL.label(), TQLTables.LABEL)
                .where(TQLTables.TEST_PLAN_LABEL.testPlanId().eq(TQLTables.TEST_PLAN.id()))
                .where(TQLTables.LABEL.name().in(labelNames));
    }
}
