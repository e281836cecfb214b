/*
 * Filters test results on the user key of the executing user. IN keeps rows whose key is in the
 * condition's list, NOT IN keeps rows whose key is outside it, and any other operator adds
 * nothing.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;

public class WhereTestResultExecutedBy implements TQLWhereClause {

    @Override
    public QueryBase<?> append(final TQLCondition condition, final QueryBase<?> queryBase) {
        TQLOperator operator = condition.getOperator();
        TQLValue value = condition.getValue();

        // By SQL rules a NULL user key satisfies neither IN nor NOT IN, so such rows drop out
        // under both operators.
        if (operator.isIn()) {
            return queryBase.where(TEST_RESULT.userKey().in(value.getList()));
        } else if (operator.isNotIn()) {
            return queryBase.where(TEST_RESULT.userKey().notIn(value.getList()));
        }

        return queryBase;
    }
}
