/*
 * Keeps test cases that have at least one test result whose run is linked through TRACE_LINK to a
 * test plan whose status name is listed. The subquery joins the plan to TEST_PLAN_STATUS and
 * correlates on the outer TEST_CASE.key() through the TEST_CASE_SUB_QUERY alias. It becomes EXISTS
 * for IN or NOT EXISTS for NOT IN.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestPlanStatusInSubQuery extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> testPlanStatusNames = condition.getValue().getList();

        SQLQuery<String> subQuery = (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TRACE_LINK).on(TQLTables.TRACE_LINK.testRunId().eq(TQLTables.TEST_RUN.id()))
                .innerJoin(TQLTables.TRACE_LINK.testPlan(), TQLTables.TEST_PLAN)
                .innerJoin(TQLTables.TEST_PLAN.status(), TQLTables.TEST_PLAN_STATUS)
                .where(TQLTables.TEST_PLAN_STATUS.name().in(testPlanStatusNames))
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));

        // EQ is not handled and leaves the query unchanged; NOT IN also keeps test cases with no
        // test results.
        if (operator.isIn()) {
            return query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        }

        return query;
    }
}
