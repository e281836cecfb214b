/*
 * Filters test cases by name: IN and NOT IN use the value list, EQ uses one exact value, and LIKE
 * does a case-insensitive substring match. Each branch returns at once.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

/**
 * Test cases name field
 */
public class WhereTestCaseName implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        TQLValue<String> value = condition.getValue();

        if (operator.isIn()) {
            return query.where(TQLTables.TEST_CASE.name().in(value.getList()));
        } else if (operator.isEq()) {
            return query.where(TQLTables.TEST_CASE.name().eq(value.getOne()));
        } else if (operator.isNotIn()) {
            // NOT IN follows SQL rules, so test cases with a null name are not kept.
            return query.where(TQLTables.TEST_CASE.name().notIn(value.getList()));
        } else if (operator.isLike()) {
            // Both sides are lowered, so "smoke" becomes "%smoke%" and also matches "Smoke Test".
            return query.where(TQLTables.TEST_CASE.name().lower().like("%" + value.getOne().toLowerCase() + "%"));
        }

        return query;

    }

}
