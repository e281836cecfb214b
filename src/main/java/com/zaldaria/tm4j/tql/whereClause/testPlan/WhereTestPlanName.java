/*
 * Filters by test plan name in one of two ways, chosen per query. When
 * TQLJoinUtils.testPlanIsPresentOnJoinStatement returns true, the TEST_PLAN name column is
 * compared directly. Otherwise each condition becomes an EXISTS or NOT EXISTS over
 * testPlanSubQuery, with a name predicate added.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.join.TQLJoinUtils;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestPlanName extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<String> value = condition.getValue();
        List<String> names = value.getList();

        if (TQLJoinUtils.testPlanIsPresentOnJoinStatement(query)) {
            return filterForTestPlanOnJoinStatement(query, operator, names);
        } else {
            return filterForTestResultsTable(query, operator, names);
        }
    }

    private QueryBase filterForTestResultsTable(QueryBase query, TQLOperator operator, List<String> names) {
        SQLQuery<String> subQuery = subQuery(names);

        // EQ reads only names.get(0), so it needs at least one value and ignores the rest; for
        // example, [A, B] filters on A alone.
        if (operator.isEq()) {
            query = query.where(testPlanSubQuery().where(TQLTables.TEST_PLAN.name().eq(names.get(0))).exists());
        } else if (operator.isIn()) {
            query = query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            query = query.where(subQuery.notExists());
        }

        return query;
    }

    /**
     * Operators other than EQ, IN and NOT IN leave the query unchanged on both paths.
     */
    private QueryBase filterForTestPlanOnJoinStatement(QueryBase query, TQLOperator operator, List<String> names) {
        if (operator.isEq()) {
            query = query.where(TQLTables.TEST_PLAN.name().eq(names.get(0)));
        } else if (operator.isIn()) {
            query = query.where(TQLTables.TEST_PLAN.name().in(names));
        } else if (operator.isNotIn()) {
            // This is a plain SQL NOT IN, so a plan whose name is null yields unknown and does not
            // satisfy it.
            query = query.where(TQLTables.TEST_PLAN.name().notIn(names));
        }

        return query;
    }

    private SQLQuery<String> subQuery(List<String> names) {
        return testPlanSubQuery().where(TQLTables.TEST_PLAN.name().in(names));
    }
}
