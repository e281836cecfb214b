/*
 * Filters test results by linked issue ids through a correlated subquery. It counts links on the
 * result itself and on any of its script results. IN adds EXISTS and NOT IN adds NOT EXISTS, so
 * NOT IN drops a result if any listed issue is linked at either level.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_SCRIPT_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static com.querydsl.sql.SQLExpressions.select;

public class WhereTestResultIssueKeysInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase<?> append(final TQLCondition condition, final QueryBase<?> queryBase) {
        TQLOperator operator = condition.getOperator();
        List<String> issueIds = condition.getValue().getList();

        SQLQuery<String> subQuery = issuesInSubQuery(issueIds);

        QueryBase<?> newQueryBase = queryBase;
        if (operator.isIn()) {
            newQueryBase = queryBase.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            newQueryBase = queryBase.where(subQuery.notExists());
        }

        return newQueryBase;
    }

    private SQLQuery<String> issuesInSubQuery(final List<String> issueIds) {
        // Selects the script result ids belonging to the outer test result. The raw cast narrows
        // the select to SQLQuery<Integer>.
        SQLQuery<Integer> scriptSubQuery = (SQLQuery) select(TEST_SCRIPT_RESULT.id())
                .from(TEST_SCRIPT_RESULT)
                .where(TEST_SCRIPT_RESULT.testResultId().eq(TEST_RESULT.id()));

        // A link row counts when its issue id is in the list and it points at the outer result,
        // either directly or through one of its script results. For example, the list ("A")
        // matches a result whose script result links to "A".
        return select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.issueId().in(issueIds))
                .where(TRACE_LINK.testResultId().eq(TEST_RESULT.id())
                        .or(TRACE_LINK.testScriptResultId().in(scriptSubQuery)));
    }

}
