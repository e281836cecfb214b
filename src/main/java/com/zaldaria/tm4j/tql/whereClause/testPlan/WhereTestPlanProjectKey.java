/*
 * Filters test plans by project, using the ids from condition.getProjectIds() rather than the raw
 * value list. When TQLJoinUtils.testPlanIsPresentOnJoinStatement returns true,
 * TEST_PLAN.projectId() is compared directly. Otherwise an EXISTS or NOT EXISTS over
 * testPlanSubQuery, narrowed to those ids, is added.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.join.TQLJoinUtils;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

public class WhereTestPlanProjectKey extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        if (TQLJoinUtils.testPlanIsPresentOnJoinStatement(query)) {
            return filterForTestPlanOnJoinStatement(query, condition);
        } else {
            return filterForTestResultsTable(query, condition);
        }
    }

    private QueryBase filterForTestPlanOnJoinStatement(QueryBase query, TQLCondition condition) {
        TQLOperator operator = condition.getOperator();
        // EQ is treated as IN, so every project id in the condition is accepted; other operators
        // fall to the final branch and change nothing.
        if (operator.isIn() || operator.isEq()) {
            return query.where(TQLTables.TEST_PLAN.projectId().in(condition.getProjectIds()));
        } else if (operator.isNotIn()) {
            return query.where(TQLTables.TEST_PLAN.projectId().notIn(condition.getProjectIds()));
        } else {
            return query;
        }
    }

    /**
     * IN, EQ (as IN) and NOT IN add a filter on this path; other operators return the query unchanged.
     */
    private QueryBase filterForTestResultsTable(QueryBase query, TQLCondition condition) {
        TQLOperator operator = condition.getOperator();

        // Built before the operator is checked, so it is created even when the operator adds no
        // filter.
        SQLQuery<String> subQuery = subQuery(condition);

        if (operator.isIn() || operator.isEq()) {
            return query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        }
        return query;
    }

    private SQLQuery<String> subQuery(TQLCondition condition) {
        return testPlanSubQuery().where(TQLTables.TEST_PLAN.projectId().in(condition.getProjectIds()));
    }
}
