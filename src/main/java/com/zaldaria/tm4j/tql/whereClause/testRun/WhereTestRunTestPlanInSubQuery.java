/*
 * Filters test cases by the test plans of the runs they were executed in, using two nested
 * subqueries. The inner one, from subQuery, finds trace links from a run to a plan whose key is
 * listed. The outer one, built in append, finds a test result of that run whose case shares the
 * outer test case key. IN wraps the outer subquery in EXISTS, NOT IN wraps it in NOT EXISTS, and
 * other operators change nothing.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunTestPlanInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<String> value = condition.getValue();
        List<String> testPlanKeys = value.getList();

        // The inner subquery correlates on TEST_RUN, the run joined here, so each candidate result
        // is checked against its own run's plan links.
        SQLQuery<String> subQuery = (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()))
                .where(subQuery(testPlanKeys).exists());

        if (operator.isIn()) {
            return query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        } else {
            return query;
        }
    }

    private SQLQuery<String> subQuery(List<String> testPlanKeys) {
        return (SQLQuery) SQLExpressions.select(TQLTables.TRACE_LINK.issueId())
                .from(TQLTables.TRACE_LINK)
                .innerJoin(TQLTables.TRACE_LINK.testPlan(), TQLTables.TEST_PLAN)
                .where(TQLTables.TRACE_LINK.testRunId().eq(TQLTables.TEST_RUN.id()))
                .where(TQLTables.TEST_PLAN.key().in(testPlanKeys));
    }
}
