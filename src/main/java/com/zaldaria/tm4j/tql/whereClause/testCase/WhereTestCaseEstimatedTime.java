/*
 * Compares the test case estimated value with a single number for EQ, GT, GTE, LT and LTE by
 * adding one predicate. Any other operator returns the query unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

/**
 * Test case estimated time field
 */
public class WhereTestCaseEstimatedTime implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        TQLValue<? extends Number> value = condition.getValue();
        // intValue truncates toward zero, so 2.7 becomes 2 and a GTE 2.7 condition also matches an
        // estimate of 2.
        Integer estimatedTime = value.getOne().intValue();

        // Each branch returns at once, so only the first matching operator applies.
        if (operator.isEq()) {
            return query.where(TQLTables.TEST_CASE.estimated().eq(estimatedTime));
        } else if (operator.isGt()) {
            return query.where(TQLTables.TEST_CASE.estimated().gt(estimatedTime));
        } else if (operator.isGte()) {
            return query.where(TQLTables.TEST_CASE.estimated().goe(estimatedTime));
        } else if (operator.isLt()) {
            return query.where(TQLTables.TEST_CASE.estimated().lt(estimatedTime));
        } else if (operator.isLte()) {
            return query.where(TQLTables.TEST_CASE.estimated().loe(estimatedTime));
        }

        return query;

    }

}
