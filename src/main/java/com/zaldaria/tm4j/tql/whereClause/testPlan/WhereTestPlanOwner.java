/*
 * Filters by test plan owner keys, choosing per query between two paths. When
 * TQLJoinUtils.testPlanIsPresentOnJoinStatement returns true, the TEST_PLAN owner column is
 * compared directly. Otherwise an EXISTS or NOT EXISTS over testPlanSubQuery, narrowed to the
 * owners, is added. EQ is treated as IN on both paths, so every listed key is accepted, not just
 * the first.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.join.TQLJoinUtils;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestPlanOwner extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> ownerKeys = condition.getValue().getList();

        if (TQLJoinUtils.testPlanIsPresentOnJoinStatement(query)) {
            return filterForTestPlanOnJoinStatement(query, operator, ownerKeys);
        } else {
            return filterForTestResultsTable(query, operator, ownerKeys);
        }
    }

    private QueryBase filterForTestResultsTable(QueryBase query, TQLOperator operator, List<String> ownerKeys) {
        SQLQuery<String> subQuery = subQuery(ownerKeys);

        // EQ is handled as IN. Any other operator returns the query unchanged.
        if (operator.isIn() || operator.isEq()) {
            query = query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            // A plan with a null owner never satisfies owner IN (...), so it cannot make this NOT
            // EXISTS false.
            query = query.where(subQuery.notExists());
        }

        return query;
    }

    private QueryBase filterForTestPlanOnJoinStatement(QueryBase query, TQLOperator operator, List<String> ownerKeys) {
        if (operator.isIn() || operator.isEq()) {
            // For example, EQ with keys [k1, k2] matches plans owned by either k1 or k2.
            query = query.where(TQLTables.TEST_PLAN.owner().in(ownerKeys));
        } else if (operator.isNotIn()) {
            // test plans without an owner also match a "not in" filter
            query = query.where(TQLTables.TEST_PLAN.owner().notIn(ownerKeys).or(TQLTables.TEST_PLAN.owner().isNull()));
        }

        return query;
    }

    private SQLQuery<String> subQuery(List<String> ownerKeys) {
        return testPlanSubQuery().where(TQLTables.TEST_PLAN.owner().in(ownerKeys));
    }
}
