/*
 * Adds an owner filter on TEST_CASE to a query from a parsed condition: IN and EQ keep the listed
 * owners, NOT IN excludes them, and any other operator returns the query unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.BooleanExpression;

import java.util.List;

public class WhereTestCaseOwner implements TQLWhereClause {
    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> ownerNames = condition.getValue().getList();

        if (operator.isIn() || operator.isEq()) {
            BooleanExpression inExpression = TEST_CASE.owner().in(ownerNames);
            // A null among the values means test cases without an owner should match too, and SQL
            // IN never matches a NULL column, so the isNull test is ORed on.
            if (condition.getValue().listContainsNull()) {
                inExpression = inExpression.or(TEST_CASE.owner().isNull());
            }
            query = query.where(inExpression);
        } else if (operator.isNotIn()) {
            // Test cases with no owner are kept here, because owner NOT IN (...) alone evaluates
            // to unknown for NULL and would drop those rows.
            query =
                    query.where(
                            TEST_CASE
                                    .owner()
                                    .notIn(ownerNames)
                                    .or(TEST_CASE.owner().isNull()));
        }

        return query;
    }
}
