/*
 * Narrows a test case query to those whose trace links point, or don't point, at the given
 * confluencePageId values, using a trace link predicate tied to the test case id.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.List;

/**
 * Test case confluence page field
 */
public class WhereTestCaseConfluencePage implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> pageIds = condition.getValue().getList();

        if (operator.isIn()) {
            // The predicate names trace link columns directly, so the outer query must already
            // include the trace link table. The testCaseId equality pairs each link row with its
            // test case.
            query = query.where(TQLTables.TRACE_LINK.confluencePageId().in(pageIds)
                    .and(TQLTables.TRACE_LINK.testCaseId().eq(TQLTables.TEST_CASE.id())));

        } else if (operator.isNotIn()) {
            // This matches per link row, so a test case linked to pages A and B still passes NOT
            // IN (A) through its B row.
            query = query.where(TQLTables.TRACE_LINK.confluencePageId().notIn(pageIds)
                    .and(TQLTables.TRACE_LINK.testCaseId().eq(TQLTables.TEST_CASE.id())));
        }

        return query;

    }

}
