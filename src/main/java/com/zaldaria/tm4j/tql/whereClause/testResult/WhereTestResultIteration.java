/*
 * Narrows a query by a test result's iteration, matching the iteration row's name against the
 * condition's strings within the ITERATION option group. IN can also admit results with no
 * iteration id, NOT IN also admits rows whose iteration name is null, and any other operator
 * returns the query untouched.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult;

import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.BooleanExpression;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

/**
 * Implementation of WHERE condition for iteration Test Result TQL field
 */
public class WhereTestResultIteration implements TQLWhereClause {
    public QueryBase append(TQLCondition condition, QueryBase qb) {
        TQLOperator operator = condition.getOperator();
        TQLValue<String> values = condition.getValue();
        if (operator.isIn()) {
            BooleanExpression whereCondition = TEST_RESULT_ITERATION.name().in(values.getList())
                    .and(TEST_RESULT_ITERATION.group().eq(TQLConstants.OptionValueGroup.ITERATION.toString()));
            if (values.listContainsNull()) {
                // A null in the list asks for results without an iteration. Because name IN never
                // matches null, an is-null test on the result's iteration id is ORed onto the
                // whole predicate, outside the group check.
                whereCondition = whereCondition.or(TEST_RESULT.iterationId().isNull());
            }
            return qb.where(whereCondition);
        } else if (operator.isNotIn()) {
            return qb.where(TEST_RESULT_ITERATION.name().notIn(values.getList())
                    .and(TEST_RESULT_ITERATION.group().eq(TQLConstants.OptionValueGroup.ITERATION.toString()))
                    .or(TEST_RESULT_ITERATION.name().isNull()));
        }
        return qb;
    }
}
