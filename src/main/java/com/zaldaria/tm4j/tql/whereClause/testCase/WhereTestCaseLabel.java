/*
 * Filters test cases by label name with correlated EXISTS subqueries that join test case label
 * rows to labels. IN and EQ keep test cases carrying a listed label, and NOT IN keeps those
 * carrying none. A null in the list also admits test cases with no label at all.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

/**
 * Test case label field
 */
public class WhereTestCaseLabel implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();

        TQLValue<String> value = condition.getValue();
        SQLQuery subQuery = labelSubQuery(value);

        if (operator.isIn() || operator.isEq()) {
            BooleanExpression labelExpression = subQuery.exists();
            if (value.listContainsNull()) {
                labelExpression = labelExpression.or(anyLabelForTestCaseSubQuery().notExists());
            }
            query = query.where(labelExpression);
        } else if (operator.isNotIn()) {
            query = query.where(subQuery.notExists());
        }

        return query;

    }

    /**
     * Correlated on TEST_CASE.id and built fresh on each call. Because Querydsl where modifies the
     * query it is called on, the name filter added by labelSubQuery stays out of the subquery used
     * for the null case.
     */
    private SQLQuery anyLabelForTestCaseSubQuery() {
        return (SQLQuery) SQLExpressions.select(TQLTables.TEST_CASE_LABEL.id()) //
                .from(TQLTables.TEST_CASE_LABEL) //
                .innerJoin(TQLTables.TEST_CASE_LABEL.label(), TQLTables.LABEL) //
                .where(TQLTables.TEST_CASE_LABEL.testCaseId().eq(TQLTables.TEST_CASE.id()));
    }

    private SQLQuery labelSubQuery(TQLValue value) {
        return (SQLQuery) anyLabelForTestCaseSubQuery().where(TQLTables.LABEL.name().in(value.getList()));
    }

}
