/*
 * Filters test runs by the user keys recorded on their test results, using a subquery correlated
 * on the outer test run id. It adds EXISTS for IN and NOT EXISTS for NOT IN, and makes no change
 * for other operators.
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

public class WhereTestRunTester implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> testerNames = condition.getValue().getList(); //has to be user keys

        // A run with no results never satisfies IN and always satisfies NOT IN, because the
        // subquery then returns no rows.
        SQLQuery<Integer> subQuery = (SQLQuery) SQLExpressions
                .select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .where(TQLTables.TEST_RESULT.testRunId().eq(TQLTables.TEST_RUN.id()))
                .where(TQLTables.TEST_RESULT.userKey().in(testerNames));

        if (operator.isIn()) {
            return query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        } else {
            return query;
        }
    }
}
