/*
 * Filters test runs by status name with IN or NOT IN over the condition's list.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.List;

public class WhereTestRunStatus implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase q) {
        TQLOperator op = cond.getOperator();
        List<String> val = cond.getValue().getList();

        if (op.isIn()) {
            q = q.where(TQLTables.TEST_RUN_STATUS.name().in(val));
        } else if (op.isNotIn()) {
            q = q.where(TQLTables.TEST_RUN_STATUS.name().notIn(val));
        }

        // This group filter is added for every operator, even when no name filter was added, so
        // only status rows in the test-run status group can ever match.
        q = q.where(TQLTables.TEST_RUN_STATUS.group().eq(TQLConstants.OptionValueGroup.TEST_RUN_STATUS.toString()));

        return q;
    }

}
