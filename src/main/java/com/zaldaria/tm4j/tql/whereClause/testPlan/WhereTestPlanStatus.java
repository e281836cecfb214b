/*
 * Filters by test plan status name, choosing per query between direct comparison and a subquery.
 * When TQLJoinUtils.testPlanIsPresentOnJoinStatement returns true, TEST_PLAN_STATUS columns are
 * filtered directly. Otherwise an EXISTS or NOT EXISTS over TRACE_LINK, TEST_RUN, TEST_PLAN and
 * TEST_PLAN_STATUS is added. Both paths restrict TEST_PLAN_STATUS.group() to the TEST_PLAN_STATUS
 * option value group, so only statuses from that group can match.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.join.TQLJoinUtils;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestPlanStatus extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> testPlanStatusNames = condition.getValue().getList();

        if (TQLJoinUtils.testPlanIsPresentOnJoinStatement(query)) {
            return filterForTestPlanOnJoinStatement(query, operator, testPlanStatusNames);
        } else {
            return filterForTestResultsTable(query, operator, testPlanStatusNames);
        }
    }

    private QueryBase filterForTestResultsTable(QueryBase query, TQLOperator operator, List<String> testPlanStatusNames) {
        SQLQuery<String> subQuery = subQuery(testPlanStatusNames);

        // EQ is handled as IN; other operators add no filter on this path.
        if (operator.isIn() || operator.isEq()) {
            query = query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            query = query.where(subQuery.notExists());
        }
        return query;
    }

    private QueryBase filterForTestPlanOnJoinStatement(QueryBase query, TQLOperator operator, List<String> testPlanStatusNames) {
        if (operator.isIn() || operator.isEq()) {
            query = query.where(TQLTables.TEST_PLAN_STATUS.name().in(testPlanStatusNames));
        } else if (operator.isNotIn()) {
            query = query.where(TQLTables.TEST_PLAN_STATUS.name().notIn(testPlanStatusNames));
        }

        // Added after the operator branch, so the group restriction applies for every operator,
        // including operators that add no name filter; the joined query must therefore already
        // include TEST_PLAN_STATUS.
        query = query.where(TQLTables.TEST_PLAN_STATUS.group().eq(TQLConstants.OptionValueGroup.TEST_PLAN_STATUS.toString()));

        return query;
    }

    /**
     * Correlated on TEST_RESULT.testRunId(), so the outer query must have TEST_RESULT in scope. It
     * matches when that result's run is linked to a plan whose status is listed; for example,
     * [Draft, Approved] matches a run linked to an Approved plan.
     */
    private SQLQuery<String> subQuery(List<String> testPlanStatusNames) {
        return (SQLQuery) SQLExpressions.select(TQLTables.TRACE_LINK.testPlanId())
                .from(TQLTables.TRACE_LINK)
                .innerJoin(TQLTables.TRACE_LINK.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TRACE_LINK.testPlan(), TQLTables.TEST_PLAN)
                .innerJoin(TQLTables.TEST_PLAN.status(), TQLTables.TEST_PLAN_STATUS)
                .where(TQLTables.TEST_RUN.id().eq(TQLTables.TEST_RESULT.testRunId()))
                .where(TQLTables.TEST_PLAN_STATUS.name().in(testPlanStatusNames))
                .where(TQLTables.TEST_PLAN_STATUS.group().eq(TQLConstants.OptionValueGroup.TEST_PLAN_STATUS.toString()));
    }
}
