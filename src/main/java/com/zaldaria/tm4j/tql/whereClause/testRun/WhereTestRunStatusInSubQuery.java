/*
 * Filters test cases by the status of the test runs they were executed in. append builds a
 * correlated subquery over test results joined to their run, their case and the run's status. It
 * wraps that subquery in EXISTS for an IN operator and in NOT EXISTS for NOT IN, and returns the
 * query unchanged for any other operator.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunStatusInSubQuery implements TQLWhereClause {


    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> statusNames = condition.getValue().getList();
        SQLQuery<String> subQuery = subQuery(statusNames);

        if (operator.isIn()) {
            return query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        } else {
            return query;
        }
    }

    /**
     * Correlates on test case key rather than id, so a result counts for the outer case whenever
     * its joined case shares that key. The group filter stops status rows from other option groups
     * from matching a listed name.
     */
    private SQLQuery<String> subQuery(List<String> statusNames) {
        return (SQLQuery) SQLExpressions
                .select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .innerJoin(TQLTables.TEST_RUN.status(), TQLTables.TEST_RUN_STATUS)
                .where(TQLTables.TEST_RUN_STATUS.name().in(statusNames))
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()))
                .where(TQLTables.TEST_RUN_STATUS.group().eq(TQLConstants.OptionValueGroup.TEST_RUN_STATUS.toString()));
    }

}
