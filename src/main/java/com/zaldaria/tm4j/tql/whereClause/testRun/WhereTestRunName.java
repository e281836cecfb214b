/*
 * Filters test runs by exact name, using equality for one value or IN and NOT IN for a list; other
 * operators return the query unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

public class WhereTestRunName implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase q) {
        TQLOperator op = cond.getOperator();
        TQLValue<String> val = cond.getValue();

        // EQ reads a single value through getOne while the list operators read getList, so EQ
        // needs a single value and the others a list.
        if (op.isEq()) {
            return q.where(TQLTables.TEST_RUN.name().eq(val.getOne()));
        } else if (op.isIn()) {
            return q.where(TQLTables.TEST_RUN.name().in(val.getList()));
        } else if (op.isNotIn()) {
            return q.where(TQLTables.TEST_RUN.name().notIn(val.getList()));
        } else {
            return q;
        }
    }

}
