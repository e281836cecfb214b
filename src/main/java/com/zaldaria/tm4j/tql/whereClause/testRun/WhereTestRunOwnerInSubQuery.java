/*
 * Filters outer test cases on whether any of their results belongs to a test run owned by one of
 * the listed owners, using a correlated EXISTS subquery. IN requires such a result, NOT IN
 * requires none, and other operators change nothing.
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

public class WhereTestRunOwnerInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase q) {
        TQLOperator op = cond.getOperator();
        List<String> val = cond.getValue().getList();
        SQLQuery<String> subQ = subQuery(val);

        if (op.isIn()) {
            return q.where(subQ.exists());
        } else if (op.isNotIn()) {
            return q.where(subQ.notExists());
        } else {
            return q;
        }
    }

    /**
     * The owner and correlation predicates are ANDed together. The correlation ties
     * TEST_CASE_SUB_QUERY to the outer TEST_CASE, since TEST_CASE is absent from this FROM, so the
     * subquery is evaluated per outer test case.
     */
    private SQLQuery<String> subQuery(List<String> val) {
        return (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .where(TQLTables.TEST_RUN.owner().in(val))
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));
    }

}
