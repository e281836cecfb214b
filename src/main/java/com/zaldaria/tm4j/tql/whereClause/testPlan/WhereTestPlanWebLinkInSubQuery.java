/*
 * Filters test cases by whether any of their test results ran in a test run that is trace-linked
 * to a test plan holding one of the given web-link URLs. The subquery joins from a result through
 * an aliased test case and its run, to trace links on the run id, and then to the plan. It is
 * correlated to the outer query by test case key, so the outer query must have TEST_CASE bound. IN
 * maps to EXISTS and NOT IN to NOT EXISTS; any other operator leaves the query as it is.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE_SUB_QUERY;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_PLAN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;

public class WhereTestPlanWebLinkInSubQuery extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> urls = condition.getValue().getList();

        // TEST_CASE_SUB_QUERY is a separate alias, so the inner test case does not clash with the
        // outer TEST_CASE, and the final where ties them together by key. Matching by key rather
        // than id means every result of any case sharing that key counts.
        SQLQuery<String> subQuery =
                (SQLQuery) SQLExpressions
                        .select(TEST_RESULT.id())
                        .from(TEST_RESULT)
                        .innerJoin(TEST_RESULT.testCase(), TEST_CASE_SUB_QUERY)
                        .innerJoin(TEST_RESULT.testRun(), TEST_RUN)
                        .innerJoin(TRACE_LINK)
                        .on(TRACE_LINK.testRunId().eq(TEST_RUN.id()))
                        .innerJoin(TRACE_LINK.testPlan(), TEST_PLAN)
                        .where(webLinkSubQuery(urls).exists())
                        .where(TEST_CASE_SUB_QUERY.key().eq(TEST_CASE.key()));

        // For NOT IN, a test case with no linked result at all also passes, since the subquery
        // finds nothing for it.
        if (operator.isIn()) {
            return query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        }
        return query;
    }

    /**
     * Correlated on TEST_PLAN.id, which inside this class is the plan joined through
     * TRACE_LINK.testPlan() in the enclosing subquery.
     */
    private SQLQuery<String> webLinkSubQuery(List<String> urls) {
        return (SQLQuery) SQLExpressions
                .select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.url().in(urls))
                .where(TRACE_LINK.testPlanId().eq(TEST_PLAN.id()));
    }
}
