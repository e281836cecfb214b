/*
 * Filters test cases by key: EQ is handled like IN over the condition's value list, and NOT IN
 * excludes the listed keys.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

/**
 * Test case key field
 */
public class WhereTestCaseKey implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        TQLValue value = condition.getValue();

        if (operator.isIn() || operator.isEq()) {

            // Each branch returns at once. An operator other than IN, EQ or NOT IN leaves the
            // query as it was passed in.
            return query.where(TQLTables.TEST_CASE.key().in(value.getList()));

        } else if (operator.isNotIn()) {

            return query.where(TQLTables.TEST_CASE.key().notIn(value.getList()));

        }

        return query;

    }

}
