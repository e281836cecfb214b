/*
 * Filters outer test cases on whether they have a result in a test run of one of the condition's
 * projects, using a correlated EXISTS subquery. IN requires such a result, NOT IN requires none,
 * and other operators change nothing.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

public class WhereTestRunProjectKeyInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase q) {
        TQLOperator op = cond.getOperator();

        SQLQuery<String> subQ = subQuery(cond);

        if (op.isIn()) {
            return q.where(subQ.exists());
        } else if (op.isNotIn()) {
            return q.where(subQ.notExists());
        } else {
            return q;
        }
    }

    /**
     * Project ids come from getProjectIds, as in the direct filter, and the last predicate ties
     * the subquery's TEST_CASE_SUB_QUERY to the outer TEST_CASE.
     */
    private SQLQuery<String> subQuery(TQLCondition cond) {
        return (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .where(TQLTables.TEST_RUN.projectId().in(cond.getProjectIds()))
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));
    }

}
