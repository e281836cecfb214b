/*
 * Narrows a query to test runs whose key is, or is not, among the condition's listed values, and
 * returns the query untouched for any other operator.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

public class WhereTestRunKey implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase q) {
        TQLOperator op = cond.getOperator();
        TQLValue<String> val = cond.getValue();

        // Only IN and NOT IN are handled, and each one matches against the whole list returned by
        // getList.
        if (op.isIn()) {
            return q.where(TQLTables.TEST_RUN.key().in(val.getList()));
        } else if (op.isNotIn()) {
            return q.where(TQLTables.TEST_RUN.key().notIn(val.getList()));
        } else {
            return q;
        }
    }

}
