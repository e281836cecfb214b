/*
 * Filters test cases by trace link URL through a correlated EXISTS subquery, so TRACE_LINK need
 * not be joined in the outer query. The subquery is built once, then tested with EXISTS for IN or
 * NOT EXISTS for NOT IN. Other operators, EQ included, leave the query unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestCaseWebLinkInSubQuery implements TQLWhereClause {
    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> urls = condition.getValue().getList();
        // Built before the operator check, so it is created even when neither branch ends up using
        // it.
        SQLQuery<String> subQuery = webLinksInSubQuery(urls);
        if (operator.isIn()) {
            query = query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            // Keeps test cases that have no link whose URL is in the list, including test cases
            // with no trace link at all.
            query = query.where(subQuery.notExists());
        }

        return query;
    }

    /**
     * Selects issue ids of trace links on the outer TEST_CASE row whose URL is in the list. EXISTS
     * only checks whether a row is present, so the selected column does not affect the result.
     */
    private SQLQuery<String> webLinksInSubQuery(List<String> urls) {
        return (SQLQuery) SQLExpressions.select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(
                        TRACE_LINK
                                .url()
                                .in(urls)
                                .and(TRACE_LINK.testCaseId().eq(TEST_CASE.id())));
    }
}
