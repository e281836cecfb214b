/*
 * Filters on the issue id of TRACE_LINK rows, which must already be part of the outer query. IN
 * and NOT IN compare it against the condition's list, and other operators add nothing.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;

public class WhereTestResultIssueKeys implements TQLWhereClause {

    @Override
    public QueryBase<?> append(final TQLCondition condition, final QueryBase<?> queryBase) {
        TQLOperator operator = condition.getOperator();
        List<String> issueIds = condition.getValue().getList();

        // The filter applies to each joined row. With one row per link, a result linked to "A" and
        // "B" keeps its "B" row under NOT IN ("A").
        if (operator.isIn()) {
            return queryBase.where(TRACE_LINK.issueId().in(issueIds));
        } else if (operator.isNotIn()) {
            return queryBase.where(TRACE_LINK.issueId().notIn(issueIds));
        }

        return queryBase;
    }
}
