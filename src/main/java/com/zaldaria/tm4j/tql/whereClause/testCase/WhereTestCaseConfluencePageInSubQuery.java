/*
 * Filters test cases on page links with a correlated EXISTS subquery over trace links, so the
 * outer query needs no join to the trace link table. IN keeps test cases with at least one link to
 * a listed page, and NOT IN keeps those with none.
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
 * Confluence links in test case
 */
public class WhereTestCaseConfluencePageInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> pageIds = condition.getValue().getList();

        SQLQuery<String> subQuery = confluencePageInSubQuery(pageIds);

        if (operator.isIn()) {
            query = query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            query = query.where(subQuery.notExists());
        }

        return query;

    }

    /**
     * The subquery is correlated on TEST_CASE.id, so it is evaluated per outer test case row. The
     * selected column only fills the select list, because EXISTS looks at row presence alone.
     */
    private SQLQuery<String> confluencePageInSubQuery(List<String> pageIds) {

        return SQLExpressions.select(TQLTables.TRACE_LINK.issueId()).from(TQLTables.TRACE_LINK) //
                .where(TQLTables.TRACE_LINK.confluencePageId().in(pageIds)
                        .and(TQLTables.TRACE_LINK.testCaseId().eq(TQLTables.TEST_CASE.id())));

    }

}
