/*
 * Restricts a query by test result status name, using IN or NOT IN against the condition's list. A
 * second where then limits the status row to the TEST_RESULT_STATUS option group.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult;

import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

/**
 * Implementation of WHERE condition for status Test Result TQL field
 */
public class WhereTestResultStatus implements TQLWhereClause{
    @Override
    public QueryBase append(TQLCondition condition, QueryBase qb) {
        TQLOperator operator = condition.getOperator();
        List<String> statusIds = condition.getValue().getList();
        if (operator.isIn()) {
            qb = qb.where(TEST_RESULT_STATUS.name().in(statusIds));
        } else if (operator.isNotIn()) {
            qb = qb.where(TEST_RESULT_STATUS.name().notIn(statusIds));
        }
        // This is appended for every operator, so an operator that adds no name filter still
        // narrows the query to status rows of this group; Querydsl ANDs successive where calls.
        qb = qb.where(TEST_RESULT_STATUS.group().eq(TQLConstants.OptionValueGroup.TEST_RESULT_STATUS.toString()));
        return qb;
    }
}
