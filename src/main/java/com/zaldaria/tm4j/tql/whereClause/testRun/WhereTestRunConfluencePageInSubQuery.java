/*
 * Filters rows of a query over TEST_CASE by whether any of their results ran in a test run linked
 * to one of the given Confluence pages. The subquery joins each result to its run and its test
 * case, then keeps those whose run passes the trace-link EXISTS check; the TEST_RUN in that check
 * resolves to the run joined here. IN wraps this subquery in EXISTS, and NOT IN wraps it in NOT
 * EXISTS.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;
import static com.querydsl.sql.SQLExpressions.select;

/**
 * Implementation of WHERE condition for confluence page in sub query Test Run TQL field
 */
public class WhereTestRunConfluencePageInSubQuery implements TQLWhereClause {

    public QueryBase append(TQLCondition condition, QueryBase qb) {
        TQLOperator operator = condition.getOperator();
        List<String> values = condition.getValue().getList();
        // The match is made on key rather than id, so a test case matches when any test case row
        // sharing its key has such a result.
        SQLQuery<String> subQuery = (SQLQuery) select(TEST_RESULT.id())
                .from(TEST_RESULT)
                .innerJoin(TEST_RESULT.testRun(), TEST_RUN)
                .innerJoin(TEST_RESULT.testCase(), TEST_CASE_SUB_QUERY)
                .where(confluencePageInSubQuery(values).exists())
                .where(TEST_CASE_SUB_QUERY.key().eq(TEST_CASE.key()));

        if (operator.isIn()) {
            qb = qb.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            qb = qb.where(subQuery.notExists());
        }
        return qb;
    }

    private SQLQuery<String> confluencePageInSubQuery(List<String> values) {
        return SQLExpressions.<String>select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.confluencePageId()
                    .in(values)
                    .and(TRACE_LINK.testRunId().eq(TEST_RUN.id()))
                );
    }

}
