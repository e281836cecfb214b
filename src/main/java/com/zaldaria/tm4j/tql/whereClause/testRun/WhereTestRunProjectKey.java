/*
 * Filters test runs by project with IN or NOT IN, and returns the query unchanged for other
 * operators.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

public class WhereTestRunProjectKey implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase q) {
        TQLOperator op = cond.getOperator();

        if (op.isIn()) {
            // The comparison uses the project ids from getProjectIds, not the raw values from
            // getValue, so the condition must already carry ids.
            return q.where(TQLTables.TEST_RUN.projectId().in(cond.getProjectIds()));
        } else if (op.isNotIn()) {
            return q.where(TQLTables.TEST_RUN.projectId().notIn(cond.getProjectIds()));
        } else {
            return q;
        }
    }

}
