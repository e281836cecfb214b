/*
 * Filters test runs by the test plans linked to them through trace links. append turns the
 * condition's plan keys into a subquery correlated on the outer test run id. It applies EXISTS for
 * IN and NOT EXISTS for NOT IN, and leaves the query untouched for other operators.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunTestPlan implements TQLWhereClause {


    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> testPlanKeys = condition.getValue().getList();

        SQLQuery<String> subQuery = subQuery(testPlanKeys);

        if (operator.isIn()) {
            BooleanExpression expression = subQuery.exists();
            // When the value list includes null, runs with no plan link also match. For example,
            // IN (K, null) keeps runs linked to plan K plus runs with no trace link that joins to
            // a test plan.
            if (condition.getValue().listContainsNull()) {
                SQLQuery<Integer> subQueryForNullValue = (SQLQuery) SQLExpressions
                        .select(TQLTables.TRACE_LINK.id())
                        .from(TQLTables.TRACE_LINK)
                        .innerJoin(TQLTables.TRACE_LINK.testPlan(), TQLTables.TEST_PLAN)
                        .where(TQLTables.TRACE_LINK.testRunId().eq(TQLTables.TEST_RUN.id()));
                expression = expression.or(subQueryForNullValue.notExists());
            }
            return query.where(expression);
        } else if (operator.isNotIn()) {
            // The null branch is built only for IN, so a null in the list adds nothing to NOT IN.
            return query.where(subQuery.notExists());
        } else {
            return query;
        }
    }

    private SQLQuery<String> subQuery(List<String> testPlanKeys) {
        return (SQLQuery) SQLExpressions
                .select(TQLTables.TRACE_LINK.issueId())
                .from(TQLTables.TRACE_LINK)
                .innerJoin(TQLTables.TRACE_LINK.testPlan(), TQLTables.TEST_PLAN)
                .where(TQLTables.TRACE_LINK.testRunId().eq(TQLTables.TEST_RUN.id()))
                .where(TQLTables.TEST_PLAN.key().in(testPlanKeys));
    }
}
