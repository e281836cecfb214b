/*
 * Filters test cases by linked issue ids with a correlated EXISTS subquery over trace links. IN
 * keeps test cases with at least one link to a listed issue. NOT IN keeps those with no such link,
 * including test cases that have no links at all.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

/**
 * Test case epic keys
 */
public class WhereTestCaseEpicKeysInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> issueIds = condition.getValue().getList();

        SQLQuery<String> subQuery = issuesInSubQuery(issueIds);

        if (operator.isIn()) {
            query = query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            query = query.where(subQuery.notExists());
        }

        return query;

    }

    private SQLQuery<String> issuesInSubQuery(List<String> issueIds) {

        // The chained where calls are ANDed, which gives the same filter as a single combined
        // predicate.
        return SQLExpressions.select(TQLTables.TRACE_LINK.issueId()).from(TQLTables.TRACE_LINK) //
                .where(TQLTables.TRACE_LINK.issueId().in(issueIds)) //
                .where(TQLTables.TRACE_LINK.testCaseId().eq(TQLTables.TEST_CASE.id()));

    }

}
