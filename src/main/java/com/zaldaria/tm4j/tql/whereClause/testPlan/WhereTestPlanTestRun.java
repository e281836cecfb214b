/*
 * Filters by test run key, choosing per query between two paths. When
 * TQLJoinUtils.testPlanIsPresentOnJoinStatement returns true, TEST_RUN.key() is compared directly.
 * Otherwise an EXISTS or NOT EXISTS over testPlanSubQuery, narrowed to the keys, is added. The
 * direct path references TEST_RUN, so that table must be part of the joined query.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.join.TQLJoinUtils;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestPlanTestRun extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> testRunKeys = condition.getValue().getList();

        if (TQLJoinUtils.testPlanIsPresentOnJoinStatement(query)) {
            return filterForTestPlanOnJoinStatement(query, operator, testRunKeys);
        } else {
            return filterForTestResultsTable(query, operator, testRunKeys);
        }
    }

    private QueryBase filterForTestResultsTable(QueryBase query, TQLOperator operator, List<String> testRunKeys) {
        SQLQuery<String> subQuery = subQuery(testRunKeys);

        // Only IN and NOT IN are handled on either path; EQ, unlike in the owner and status
        // filters, returns the query unchanged.
        if (operator.isIn()) {
            query = query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            query = query.where(subQuery.notExists());
        }
        return query;
    }

    private QueryBase filterForTestPlanOnJoinStatement(QueryBase query, TQLOperator operator, List<String> testRunKeys) {
        // For example, keys [R-1, R-2] keep rows whose run key is either one.
        if (operator.isIn()) {
            query = query.where(TQLTables.TEST_RUN.key().in(testRunKeys));
        } else if (operator.isNotIn()) {
            query = query.where(TQLTables.TEST_RUN.key().notIn(testRunKeys));
        }

        return query;
    }

    private SQLQuery<String> subQuery(List<String> testRunKeys) {
        return testPlanSubQuery().where(TQLTables.TEST_RUN.key().in(testRunKeys));
    }

}
