/*
 * Filters test-plan queries by plan key. When testPlanIsPresentOnJoinStatement reports the plan
 * table as joined, TEST_PLAN.key is compared in place. Otherwise the keys narrow testPlanSubQuery,
 * which is tied to the outer test result through EXISTS or NOT EXISTS.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.join.TQLJoinUtils.testPlanIsPresentOnJoinStatement;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

public class WhereTestPlanKey extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<String> value = condition.getValue();
        // The list form is used for every operator, so EQ is handled with the same IN over the
        // list.
        List<String> testPlanKeys = value.getList();

        if(testPlanIsPresentOnJoinStatement(query)){
            return filterForTestPlanOnJoinStatement(query, operator, testPlanKeys);
        }

        return filterForTestResultsTable(query, operator, testPlanKeys);
    }

    private QueryBase filterForTestPlanOnJoinStatement(QueryBase query, TQLOperator operator, List<String> testPlanKeys) {
        if(operator.isIn() || operator.isEq()){
            query = query.where(TEST_PLAN.key().in(testPlanKeys));
        }else if(operator.isNotIn()){
            // NOT IN drops plan rows whose key is listed, e.g. ("P-1") excludes P-1 and keeps
            // every other plan.
            query = query.where(TEST_PLAN.key().notIn(testPlanKeys));
        }
        return query;
    }

    private QueryBase filterForTestResultsTable(QueryBase query, TQLOperator operator, List<String> testPlanKeys) {
        SQLQuery<String> subQuery = subQuery(testPlanKeys);

        if(operator.isIn() || operator.isEq()) {
            query = query.where(subQuery.exists());
        }else if(operator.isNotIn()) {
            // NOT EXISTS keeps results linked to none of the keys, including those whose test run
            // has no linked plan.
            query = query.where(subQuery.notExists());
        }

        return query;
    }

    // AUX methods
    private SQLQuery<String> subQuery(List<String> testPlanKeys) {
        // e.g. keys ("P-1", "P-2") keep a result whose test run is trace-linked to either plan.
        return testPlanSubQuery()
            .where(TEST_PLAN.key().in(testPlanKeys));
    }

}
