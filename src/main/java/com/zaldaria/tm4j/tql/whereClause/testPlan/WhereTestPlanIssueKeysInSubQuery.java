/*
 * Matches outer rows by test case key. EXISTS succeeds when some test result of a test case
 * sharing the outer TEST_CASE key ran in a test run trace-linked to a plan, and that plan itself
 * has a trace link to one of the given issues. Unlike WhereTestPlanIssueKeys, it does not look at
 * the outer joins.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;
import static com.querydsl.sql.SQLExpressions.select;

/**
 * Filter using subquery
 */
public class WhereTestPlanIssueKeysInSubQuery extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> issueIds = condition.getValue().getList();

        // The nested issueSubQuery binds TEST_PLAN to the plan joined here, so issue links are
        // checked for each plan reached from each test result.
        SQLQuery<String> subQuery =
                (SQLQuery) select(TEST_RESULT.id())
                        .from(TEST_RESULT)
                        .innerJoin(TEST_RESULT.testCase(), TEST_CASE_SUB_QUERY)
                        .innerJoin(TEST_RESULT.testRun(), TEST_RUN)
                        .innerJoin(TRACE_LINK).on(TRACE_LINK.testRunId().eq(TEST_RUN.id()))
                        .innerJoin(TRACE_LINK.testPlan(), TEST_PLAN)
                        .where(issueSubQuery(issueIds).exists())
                        .where(TEST_CASE_SUB_QUERY.key().eq(TEST_CASE.key()));

        if(operator.isIn()){
            return query.where(subQuery.exists());
        }else if(operator.isNotIn()){
            return query.where(subQuery.notExists());
        }
        // Any operator besides IN and NOT IN, EQ included, leaves the query unchanged.
        return query;
    }

    /**
     * Selects trace links whose issueId is in the list and whose testPlanId is that of the
     * enclosing TEST_PLAN.
     */
    private SQLQuery<String> issueSubQuery(List<String> issueIds) {

        return select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.issueId().in(issueIds))
                .where(TRACE_LINK.testPlanId().eq(TEST_PLAN.id()));
    }

}
