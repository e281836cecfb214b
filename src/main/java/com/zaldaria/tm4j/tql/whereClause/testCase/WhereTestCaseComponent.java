/*
 * Narrows a test case query by component for IN and NOT IN conditions by adding one where
 * predicate on the test case component column. Any other operator returns the query unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.BooleanExpression;

import java.util.List;

/**
 * Test case component field
 */
public class WhereTestCaseComponent implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> componentIds = condition.getValue().getList();

        if (operator.isIn()) {
            BooleanExpression inExpression = TQLTables.TEST_CASE.componentId().in(componentIds);
            // SQL IN never matches NULL, so a null in the list is honoured by also accepting test
            // cases that have no component.
            if (condition.getValue().listContainsNull()) {
                inExpression = inExpression.or(TQLTables.TEST_CASE.componentId().isNull());
            }

            query = query.where(inExpression);
        } else if (operator.isNotIn()) {
            // NOT IN also rejects NULL rows, so test cases without a component are added back. For
            // the list (7), a case with no component passes as well.
            query = query.where(TQLTables.TEST_CASE.componentId().notIn(componentIds)
                    .or(TQLTables.TEST_CASE.componentId().isNull()));
        }

        return query;

    }

}
