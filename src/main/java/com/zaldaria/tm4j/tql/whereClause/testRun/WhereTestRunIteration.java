/*
 * Adds a filter on a test run's iteration, comparing the joined iteration name with the
 * condition's strings within the ITERATION option group. IN may also admit runs with no iteration
 * id, NOT IN also admits rows whose iteration name is null, and other operators return the query
 * unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.BooleanExpression;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

/**
 * Implementation of WHERE condition for iteration Test Run TQL field
 */
public class WhereTestRunIteration implements TQLWhereClause {
    public QueryBase append(TQLCondition condition, QueryBase qb) {
        TQLOperator operator = condition.getOperator();
        TQLValue<String> values = condition.getValue();
        if (operator.isIn()) {
            BooleanExpression whereCondition = ITERATION.name().in(values.getList())
                    .and(ITERATION.group().eq(TQLConstants.OptionValueGroup.ITERATION.toString()));
            if (values.listContainsNull()) {
                whereCondition = whereCondition.or(TEST_RUN.iterationId().isNull());
            }
            return qb.where(whereCondition);
        } else if (operator.isNotIn()) {
            // The predicate groups as (name not in list AND group matches) OR name is null, so
            // rows with a null name bypass the group check.
            return qb.where(ITERATION.name().notIn(values.getList())
                    .and(ITERATION.group().eq(TQLConstants.OptionValueGroup.ITERATION.toString()))
                    .or(ITERATION.name().isNull()));
        }
        return qb;
    }
}
