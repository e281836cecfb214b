/*
 * Filters test cases by linked issue ids with correlated EXISTS subqueries over trace links, so
 * the outer query needs no join. IN and EQ keep test cases with a link to a listed issue, and NOT
 * IN keeps those with no such link. A null in the list widens IN to test cases without any issue
 * link.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

/**
 * Test case issue keys field
 */
public class WhereTestCaseIssueKeysInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> issueIds = condition.getValue().getList();

        SQLQuery<String> subQuery = issuesInSubQuery(issueIds);

        if (operator.isIn() || operator.isEq()) {
            BooleanExpression issueExpression = subQuery.exists();
            if (condition.getValue().listContainsNull()) {
                // SQL IN cannot match null, so a null entry is read as "no issue": test cases with
                // no link carrying an issue id are also kept. For the list (A, null), this keeps
                // cases linked to A and cases with no issue link.
                issueExpression = issueExpression.or(anyIssueForTestCaseSubQuery().notExists());
            }
            query = query.where(issueExpression);
        } else if (operator.isNotIn()) {
            query = query.where(subQuery.notExists());
        }

        return query;

    }

    /**
     * Correlated on TEST_CASE.id, this finds any link of the current test case that carries an
     * issue id.
     */
    private SQLQuery<String> anyIssueForTestCaseSubQuery() {

        return SQLExpressions.select(TQLTables.TRACE_LINK.issueId()).from(TQLTables.TRACE_LINK) //
                .where(TQLTables.TRACE_LINK.issueId().isNotNull()
                        .and(TQLTables.TRACE_LINK.testCaseId().eq(TQLTables.TEST_CASE.id())));
    }

    private SQLQuery<String> issuesInSubQuery(List<String> issueIds) {

        return SQLExpressions.select(TQLTables.TRACE_LINK.issueId()).from(TQLTables.TRACE_LINK) //
                .where(TQLTables.TRACE_LINK.issueId().in(issueIds)
                        .and(TQLTables.TRACE_LINK.testCaseId().eq(TQLTables.TEST_CASE.id())));

    }

}
