/*
 * Filters test-plan queries by label names, reached through TEST_PLAN_LABEL. append chooses by
 * testPlanIsPresentOnJoinStatement. With the plan table joined, labelSubQuery correlates to the
 * outer TEST_PLAN. Otherwise traceLinkSubQuery nests it inside testPlanSubQuery, so labels are
 * checked on the plans trace-linked to the test run of the outer test result.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.join.TQLJoinUtils.testPlanIsPresentOnJoinStatement;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;
import static com.querydsl.sql.SQLExpressions.select;

public class WhereTestPlanLabel extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> labelNames = condition.getValue().getList();

        if(testPlanIsPresentOnJoinStatement(query)){
            return filterForTestPlanOnJoinStatement(query, operator, labelNames);
        }

        return filterForTestResultsTable(query, operator, labelNames);
    }

    private QueryBase filterForTestResultsTable(QueryBase query, TQLOperator operator, List<String> labelNames) {

        // getting all trace links that have the conditioned labels
        SQLQuery<String> subQuery = traceLinkSubQuery(labelNames);

        // e.g. ("smoke", "nightly") keeps a result whose linked plan has either label.
        if(operator.isIn() || operator.isEq()){
            query = query.where(subQuery.exists());
        }else if(operator.isNotIn()){
            // NOT EXISTS keeps results with no linked plan carrying a listed label, including
            // results whose test run has no linked plan.
            query = query.where(subQuery.notExists());
        }

        return query;
    }

    private QueryBase filterForTestPlanOnJoinStatement(QueryBase query, TQLOperator operator, List<String> labelNames) {

        // Here the TEST_PLAN inside labelSubQuery binds to the plan joined in the outer query.
        SQLQuery subQuery = labelSubQuery(labelNames);

        // EQ counts as IN, as on the test-results path.
        if(operator.isIn() || operator.isEq()){
            query = query.where(subQuery.exists());
        }else if(operator.isNotIn()){
            query = query.where(subQuery.notExists());
        }

        return query;
    }

    // AUX methods
    private SQLQuery<String> traceLinkSubQuery(List<String> labelNames) {
        SQLQuery subQuery = labelSubQuery(labelNames);

        // Here the TEST_PLAN in labelSubQuery binds to the plan joined in testPlanSubQuery, not to
        // any outer one.
        return testPlanSubQuery()
            .where(subQuery.exists());
    }

    /**
     * Returns label rows of the enclosing TEST_PLAN whose label name is in the list. Names are
     * compared with IN, not with a pattern.
     */
    private SQLQuery labelSubQuery(List<String> labelNames){
        return (SQLQuery) select(TEST_PLAN_LABEL.testPlanId())
                .from(TEST_PLAN_LABEL)
                .innerJoin(TEST_PLAN_LABEL.label(), LABEL)
                .where(TEST_PLAN_LABEL.testPlanId().eq(TEST_PLAN.id()))
                .where(LABEL.name().in(labelNames));
    }

}
