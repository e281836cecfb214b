/*
 * Filters test cases by trace link URL from a parsed condition. The predicate ties TRACE_LINK rows
 * to the outer TEST_CASE by id, so the query must already reference TRACE_LINK in its FROM or
 * joins.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.List;

public class WhereTestCaseWebLink implements TQLWhereClause {
    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> urls = condition.getValue().getList();

        // Only IN is handled here. EQ falls through like any other unsupported operator and leaves
        // the query unchanged.
        if (operator.isIn()) {
            return query.where(
                    TRACE_LINK
                            .url()
                            .in(urls)
                            .and(TRACE_LINK.testCaseId().eq(TEST_CASE.id())));
        } else if (operator.isNotIn()) {
            // This is a row-level test, so a test case matches when it has at least one linked URL
            // outside the list. For example, a test case linking a and b still matches NOT IN (a)
            // through b.
            return query.where(
                    TRACE_LINK
                            .url()
                            .notIn(urls)
                            .and(TRACE_LINK.testCaseId().eq(TEST_CASE.id())));
        }
        return query;
    }
}
