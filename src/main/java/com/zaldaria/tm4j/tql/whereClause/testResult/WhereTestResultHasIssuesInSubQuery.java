/*
 * Filters test results on whether any trace link with an issue id points at them. The check is a
 * correlated subquery, so the outer query needs no trace link join of its own.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static com.querydsl.sql.SQLExpressions.select;

public class WhereTestResultHasIssuesInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase<?> append(final TQLCondition condition, final QueryBase<?> queryBase) {
        TQLOperator operator = condition.getOperator();
        TQLValue<Boolean> value = condition.getValue();

        SQLQuery<String> subQuery = hasIssuesSubQuery();

        QueryBase<?> newQueryBase = queryBase;
        // IS true and IS NOT false add EXISTS, while IS false and IS NOT true add NOT EXISTS. Any
        // other operator returns the query unchanged. The Boolean value is unboxed, so it must not
        // be null.
        if (operator.isIs()) {
            newQueryBase = value.getOne() ? queryBase.where(subQuery.exists()) :
                    queryBase.where(subQuery.notExists());
        } else if (operator.isIsNot()) {
            newQueryBase = value.getOne() ? queryBase.where(subQuery.notExists()) :
                    queryBase.where(subQuery.exists());
        }

        return newQueryBase;
    }

    /**
     * Correlates on the outer row's TEST_RESULT id, and only links with a non-null issue id count.
     */
    private SQLQuery<String> hasIssuesSubQuery() {
        return select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.issueId().isNotNull())
                .where(TRACE_LINK.testResultId().eq(TEST_RESULT.id()));
    }
}
