/*
 * Restricts results to those flagged as the last test result, but only when the condition asks for
 * that.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

public class WhereTestRunLastTestResult implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase q) {
        TQLOperator op = cond.getOperator();
        TQLValue<Boolean> val = cond.getValue();

        // IS true and IS NOT false both mean "only last results". IS false and IS NOT true add no
        // filter, so those cases leave the query as it was.
        if ((op.isIs() && val.getOne()) || (op.isIsNot() && !val.getOne())) {
            return q.where(TQLTables.TEST_RESULT.lastTestResult().isTrue());
        } else {
            return q;
        }
    }

}
