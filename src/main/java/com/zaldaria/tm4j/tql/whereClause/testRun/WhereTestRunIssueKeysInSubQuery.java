/*
 * Filters test cases by the issues linked to the runs of their results. The subquery joins each
 * result to its run and test case. It keeps a result when that run has a trace link to one of the
 * given issue ids and the test case key equals the outer TEST_CASE key. EXISTS implements IN, and
 * NOT EXISTS implements NOT IN.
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
 * Implementation of WHERE condition for issue key in sub query Test Run TQL field
 */
public class WhereTestRunIssueKeysInSubQuery implements TQLWhereClause {

    public QueryBase append(TQLCondition condition, QueryBase qb) {
        TQLOperator operator = condition.getOperator();
        List<String> values = condition.getValue().getList();
        SQLQuery<String> subQuery = (SQLQuery) select(TEST_RESULT.id())
                .from(TEST_RESULT)
                .innerJoin(TEST_RESULT.testRun(), TEST_RUN)
                .innerJoin(TEST_RESULT.testCase(), TEST_CASE_SUB_QUERY)
                .where(issuesInSubQuery(values).exists())
                .where(TEST_CASE_SUB_QUERY.key().eq(TEST_CASE.key()));

        if (operator.isIn()) {
            return qb.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return qb.where(subQuery.notExists());
        }
        return qb;
    }

    private SQLQuery<String> issuesInSubQuery(List<String> values) {
        // TEST_RUN here resolves to the run joined in the enclosing subquery, which ties each
        // trace link to the result being checked.
        return SQLExpressions.<String>select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.issueId()
                    .in(values)
                    .and(TRACE_LINK.testRunId().eq(TEST_RUN.id()))
                );
    }

}
