/*
 * Filters test runs by owner with IN or NOT IN over the condition's list; other operators return
 * the query unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.List;

public class WhereTestRunOwner implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase q) {
        TQLOperator op = cond.getOperator();
        List<String> val = cond.getValue().getList();

        if (op.isIn()) {
            return q.where(TQLTables.TEST_RUN.owner().in(val));
        } else if (op.isNotIn()) {
            // SQL NOT IN is never true for a NULL owner, so the isNull branch keeps runs that have
            // no owner in the NOT IN result.
            return q.where(TQLTables.TEST_RUN.owner().notIn(val)
                    .or(TQLTables.TEST_RUN.owner().isNull()));
        } else {
            return q;
        }
    }

}
