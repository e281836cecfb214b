/*
 * Filters test cases by iteration name: append builds a correlated subquery over test results
 * joined to their run, test case and iteration, then wraps it in EXISTS for IN or NOT EXISTS for
 * NOT IN. The subquery refers to TEST_CASE.key, so the outer query must select from TEST_CASE.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

/**
 * Matches test cases by the iteration name of any of their test runs, using a correlated EXISTS
 * over test results.
 */
public class WhereTestRunIterationInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase q) {
        TQLOperator op = cond.getOperator();
        TQLValue<String> val = cond.getValue();

        SQLQuery<String> subQ = subQuery(val);

        if (op.isIn()) {
            return q.where(subQ.exists());
        } else if (op.isNotIn()) {
            // NOT EXISTS also keeps test cases that have no test results at all.
            return q.where(subQ.notExists());
        } else {
            // Any other operator returns the query unchanged, so the condition is ignored.
            return q;
        }
    }

    private SQLQuery<String> subQuery(TQLValue<String> val) {
        // The group check limits ITERATION rows to the iteration option group, so a value from
        // another group with the same name does not match.
        return (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .innerJoin(TQLTables.TEST_RUN.iteration(), TQLTables.ITERATION)
                .where(TQLTables.ITERATION.name().in(val.getList()))
                .where(TQLTables.ITERATION.group().eq(TQLConstants.OptionValueGroup.ITERATION.toString()))
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));
    }

}
