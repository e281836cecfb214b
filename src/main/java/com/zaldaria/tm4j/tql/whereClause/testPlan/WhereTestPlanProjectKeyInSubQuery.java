/*
 * Keeps test cases with at least one test result whose run is linked through TRACE_LINK to a test
 * plan in one of the condition's project ids, as EXISTS for IN or NOT EXISTS for NOT IN. It
 * implements TQLWhereClause directly and builds its whole subquery itself, without
 * testPlanSubQuery.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

public class WhereTestPlanProjectKeyInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();

        // The last where correlates on the outer TEST_CASE.key(), which must be in scope in the
        // outer query.
        SQLQuery<String> subQuery = (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TRACE_LINK).on(TQLTables.TRACE_LINK.testRunId().eq(TQLTables.TEST_RUN.id()))
                .innerJoin(TQLTables.TRACE_LINK.testPlan(), TQLTables.TEST_PLAN)
                .where(TQLTables.TEST_PLAN.projectId().in(condition.getProjectIds()))
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));

        // EQ leaves the query unchanged.
        if (operator.isIn()) {
            return query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        }
        return query;
    }
}
