/*
 * Applies an inclusive lower or upper bound on the test result id.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;

public class WhereTestResultId implements TQLWhereClause {

    @Override
    public QueryBase<?> append(final TQLCondition condition, final QueryBase<?> queryBase) {
        TQLOperator operator = condition.getOperator();
        TQLValue<? extends Number> value = condition.getValue();

        // goe and loe are inclusive, so a bound of 100 keeps id 100. Only GTE and LTE add a
        // filter, and two conditions together give a closed range.
        if (operator.isGte()) {
            return queryBase.where(TEST_RESULT.id().goe(value.getOne()));
        } else if (operator.isLte()) {
            return queryBase.where(TEST_RESULT.id().loe(value.getOne()));
        }

        return queryBase;
    }
}
