/*
 * Filters test runs by linked issues through a correlated EXISTS on the trace-link table. A link
 * counts when its issue id is among the condition's strings and its run id equals the outer
 * TEST_RUN id. IN keeps runs having such a link, NOT IN keeps runs lacking one, and other
 * operators leave the query alone.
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

/**
 * Implementation of WHERE condition for issue keys Test Run TQL field
 */
public class WhereTestRunIssueKeys implements TQLWhereClause {

    public QueryBase append(TQLCondition condition, QueryBase qb) {
        TQLOperator operator = condition.getOperator();
        List<String> values = condition.getValue().getList();
        // The subquery is built before the operator is checked, so it is created even when the
        // operator matches neither branch.
        SQLQuery<String> subQuery = issuesInSubQuery(values);

        if (operator.isIn()) {
            qb = qb.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            qb = qb.where(subQuery.notExists());
        }
        return qb;
    }

    private SQLQuery<String> issuesInSubQuery(List<String> values) {
        return SQLExpressions.<String>select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.issueId()
                    .in(values)
                    .and(TRACE_LINK.testRunId().eq(TEST_RUN.id()))
                );
    }

}
