/*
 * Filters test cases by linked issue ids through a trace link predicate tied to the test case id.
 * EQ is read as a list, the same as IN.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.List;

/**
 * Test case issue keys field
 */
public class WhereTestCaseIssueKeys implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> issueIds = condition.getValue().getList();

        if (operator.isIn() || operator.isEq()) {
            return query.where(TQLTables.TRACE_LINK.issueId().in(issueIds)
                    .and(TQLTables.TRACE_LINK.testCaseId().eq(TQLTables.TEST_CASE.id())));
        } else if (operator.isNotIn()) {
            // This matches per link row, so a test case linked to issues A and B passes NOT IN (A)
            // through its B row. Link rows with a null issue id fall out under SQL NOT IN.
            return query.where(TQLTables.TRACE_LINK.issueId().notIn(issueIds)
                    .and(TQLTables.TRACE_LINK.testCaseId().eq(TQLTables.TEST_CASE.id())));
        }

        return query;

    }

}
