/*
 * Filters test runs by the URLs of their trace links. webLinksInSubQuery selects trace links of
 * the outer test run whose url is listed, and append wraps that subquery in EXISTS for IN or NOT
 * EXISTS for NOT IN.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunWebLink implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> urls = condition.getValue().getList();

        SQLQuery<String> subQuery = webLinksInSubQuery(urls);

        if (operator.isIn()) {
            query = query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            query = query.where(subQuery.notExists());
        }
        // Any other operator falls through and returns the query as it was passed in.
        return query;
    }

    private SQLQuery<String> webLinksInSubQuery(List<String> urls) {
        return (SQLQuery) SQLExpressions
                .select(TQLTables.TRACE_LINK.issueId())
                .from(TQLTables.TRACE_LINK)
                .where(TQLTables.TRACE_LINK.url().in(urls)
                        .and(TQLTables.TRACE_LINK.testRunId().eq(TQLTables.TEST_RUN.id())));
    }
}
