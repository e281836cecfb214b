/*
 * Filters test-plan queries by the issues linked to each plan through trace links. append checks
 * testPlanIsPresentOnJoinStatement. With the plan table joined, issueSubQuery correlates directly
 * to the outer TEST_PLAN. Otherwise traceLinkSubQuery nests it inside testPlanSubQuery. The chain
 * then runs from the outer test result to its test run, to the plans trace-linked to that run, and
 * then to the issue links of each plan.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.join.TQLJoinUtils.testPlanIsPresentOnJoinStatement;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;
import static com.querydsl.sql.SQLExpressions.select;

public class WhereTestPlanIssueKeys extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> issueIds = condition.getValue().getList();

        if(testPlanIsPresentOnJoinStatement(query)){
            return filterForTestPlanOnJoinStatement(query, operator, issueIds);
        }

        return filterForTestResultsTable(query, operator, issueIds);
    }

    private QueryBase filterForTestResultsTable(QueryBase query, TQLOperator operator, List<String> issueIds) {

        // getting all trace links that have the conditioned issues
        SQLQuery<String> subQuery = traceLinkSubQuery(issueIds);

        if(operator.isIn() || operator.isEq()){
            query = query.where(subQuery.exists());
        }else if(operator.isNotIn()){
            // NOT EXISTS here also keeps results whose test run is linked to no plan at all.
            query = query.where(subQuery.notExists());
        }

        return query;
    }

    private QueryBase filterForTestPlanOnJoinStatement(QueryBase query, TQLOperator operator, List<String> issueIds) {

        SQLQuery<String> subQuery = issueSubQuery(issueIds);

        // EQ counts as IN, as in filterForTestResultsTable.
        if(operator.isIn() || operator.isEq()){
            query = query.where(subQuery.exists());
        }else if(operator.isNotIn()){
            query = query.where(subQuery.notExists());
        }

        return query;

    }

    // AUX methods
    private SQLQuery<String> traceLinkSubQuery(List<String> issueIds) {
        SQLQuery<String> subQuery = issueSubQuery(issueIds);

        // The TEST_PLAN named inside issueSubQuery binds to the plan joined in testPlanSubQuery,
        // so issue links are checked for each plan reached from the outer test result.
        return testPlanSubQuery()
            .where(subQuery.exists());
    }

    /**
     * Finds a trace link of the enclosing plan carrying any listed issue, e.g. ["10", "11"]
     * matches a plan linked only to "11".
     */
    private SQLQuery<String> issueSubQuery(List<String> issueIds) {

        return select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.issueId().in(issueIds))
                .where(TRACE_LINK.testPlanId().eq(TEST_PLAN.id()));
    }

}
