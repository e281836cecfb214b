/*
 * Filters test cases by linked issue ids through a trace link predicate joined on the test case
 * id, so the outer query must include the trace link table.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.List;

/**
 * Test case epic keys
 */
public class WhereTestCaseEpicKeys implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> issueIds = condition.getValue().getList();

        if (operator.isIn()) {
            query = query.where(TQLTables.TRACE_LINK.testCaseId().eq(TQLTables.TEST_CASE.id())
                    .and(TQLTables.TRACE_LINK.issueId().in(issueIds)));

        } else if (operator.isNotIn()) {
            // NOT IN alone would drop link rows whose issue id is null, so those rows are accepted
            // too, still only for links whose testCaseId matches the test case.
            query = query.where(TQLTables.TRACE_LINK.testCaseId().eq(TQLTables.TEST_CASE.id())
                    .and(TQLTables.TRACE_LINK.issueId().notIn(issueIds).or(TQLTables.TRACE_LINK.issueId().isNull())));
        }

        return query;

    }

}
