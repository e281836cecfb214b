/*
 * Restricts test cases by creation date, turning one date into bounds from TQLDateHelper:
 * beginningOfDay for lower limits and endOfDay for upper ones. Each operator adds one or two
 * comparisons on the created-on column. An operator outside the five leaves the query unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.helpers.TQLDateHelper;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.Date;

/**
 * Test case created on field
 */
public class WhereTestCaseCreatedOn implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        TQLValue<Date> value = condition.getValue();
        Date date = value.getDate();

        if (operator.isGte()) {
            query = query.where(TQLTables.TEST_CASE.createdOn().goe(TQLDateHelper.beginningOfDay(date)));
        }

        else if (operator.isLte()) {
            query = query.where(TQLTables.TEST_CASE.createdOn().loe(TQLDateHelper.endOfDay(date)));
        }

        else if (operator.isEq()) {
            // The two where calls are combined with AND, so EQ keeps rows between both bounds of
            // the same date.
            query = query.where(TQLTables.TEST_CASE.createdOn().goe(TQLDateHelper.beginningOfDay(date)));
            query = query.where(TQLTables.TEST_CASE.createdOn().loe(TQLDateHelper.endOfDay(date)));
        }

        else if (operator.isGt()) {
            // Strict comparisons use the opposite bound: GT compares past endOfDay and LT before
            // beginningOfDay. This makes them the complements of LTE and GTE for the same date.
            query = query.where(TQLTables.TEST_CASE.createdOn().gt(TQLDateHelper.endOfDay(date)));
        }

        else if (operator.isLt()) {
            query = query.where(TQLTables.TEST_CASE.createdOn().lt(TQLDateHelper.beginningOfDay(date)));
        }

        return query;

    }

}
