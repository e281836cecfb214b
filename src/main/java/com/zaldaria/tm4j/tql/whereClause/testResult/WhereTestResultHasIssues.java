/*
 * Filters test results on whether a trace link issue id is present. It reads TRACE_LINK columns
 * directly, so the outer query must already include that table.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;

public class WhereTestResultHasIssues implements TQLWhereClause {

    @Override
    public QueryBase<?> append(final TQLCondition condition, final QueryBase<?> queryBase) {
        TQLOperator operator = condition.getOperator();
        TQLValue<Boolean> value = condition.getValue();

        // IS true and IS NOT false both need a non-null issue id, while the other two combinations
        // need a null one. The Boolean is unboxed, so the value must not be null. Other operators
        // add nothing.
        if (operator.isIs()) {
            return value.getOne() ? queryBase.where(TRACE_LINK.issueId().isNotNull()) :
                    queryBase.where(TRACE_LINK.issueId().isNull());
        } else if (operator.isIsNot()) {
            return value.getOne() ? queryBase.where(TRACE_LINK.issueId().isNull()) :
                    queryBase.where(TRACE_LINK.issueId().isNotNull());
        }

        return queryBase;
    }
}
