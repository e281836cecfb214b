/*
 * Checks, for each test case in the outer query, whether it has a result in a test run with the
 * given name, using a correlated EXISTS subquery. EQ and IN require such a result, while NOT IN
 * requires that none exists, so test cases with no results at all also pass.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

public class WhereTestRunNameInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase q) {
        TQLOperator op = cond.getOperator();
        // The subquery is built once per call, and the name predicate narrows it only in the
        // branch that is chosen.
        SQLQuery<String> subQ = subQuery();
        TQLValue<String> val = cond.getValue();

        if (op.isEq()) {
            return q.where(subQ.where(TQLTables.TEST_RUN.name().eq(val.getOne()))
                    .exists());
        } else if (op.isIn()) {
            return q.where(subQ.where(TQLTables.TEST_RUN.name().in(val.getList()))
                    .exists());
        } else if (op.isNotIn()) {
            // NOT IN is written as the IN predicate wrapped in NOT EXISTS, not as a notIn column
            // test inside the subquery.
            return q.where(subQ.where(TQLTables.TEST_RUN.name().in(val.getList()))
                    .notExists());
        } else {
            return q;
        }
    }

    private SQLQuery<String> subQuery() {
        return (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));
    }

}
