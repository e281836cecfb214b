/*
 * Filters test runs by linked Confluence pages using a correlated EXISTS. The subquery looks for a
 * trace link whose page id is in the condition's list and whose run id equals the outer TEST_RUN
 * id. IN keeps runs with such a link, NOT IN keeps runs without one (including runs with no
 * links), and other operators change nothing.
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
 * Implementation of WHERE condition for confluence page Test Run TQL field
 */
public class WhereTestRunConfluencePage implements TQLWhereClause {

    public QueryBase append(TQLCondition condition, QueryBase qb) {
        TQLOperator operator = condition.getOperator();
        List<String> values = condition.getValue().getList();
        SQLQuery<String> subQuery = confluencePageInSubQuery(values);

        if (operator.isIn()) {
            qb = qb.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            qb = qb.where(subQuery.notExists());
        }
        return qb;
    }

    private SQLQuery<String> confluencePageInSubQuery(List<String> values) {
        // Only whether a row exists matters, so the selected issue id column is never read.
        return SQLExpressions.<String>select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.confluencePageId()
                    .in(values)
                    .and(TRACE_LINK.testRunId().eq(TEST_RUN.id()))
                );
    }

}
