/*
 * Filters a query by the web-link URLs attached to test plans, where the condition's value list
 * holds the URLs and IN or NOT IN picks EXISTS or NOT EXISTS. The subquery's shape depends on
 * whether the outer query already joins the test plan table. When it does, a trace-link subquery
 * correlated on TEST_PLAN.id is applied directly. Otherwise the same check is nested inside the
 * inherited testPlanSubQuery(). Any other operator returns the query unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.join.TQLJoinUtils;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_PLAN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;

public class WhereTestPlanWebLink extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> urls = condition.getValue().getList();

        // The join check must come first, because webLinkSubQuery correlates on TEST_PLAN.id and
        // needs a scope where that table is bound.
        if (TQLJoinUtils.testPlanIsPresentOnJoinStatement(query)) {
            return filterForTestPlanOnJoinStatement(query, operator, urls);
        }
        return filterForTestResultsTable(query, operator, urls);
    }

    private QueryBase filterForTestResultsTable(QueryBase query, TQLOperator operator, List<String> urls) {
        SQLQuery<String> subQuery = traceLinkSubQuery(urls);
        if (operator.isIn()) {
            query = query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            query = query.where(subQuery.notExists());
        }
        return query;
    }

    private QueryBase filterForTestPlanOnJoinStatement(QueryBase query, TQLOperator operator, List<String> urls) {
        SQLQuery<String> subQuery = webLinkSubQuery(urls);
        if (operator.isIn()) {
            query = query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            query = query.where(subQuery.notExists());
        }
        return query;
    }

    /**
     * Adds no URL filter of its own: it only places the web-link EXISTS inside the inherited
     * testPlanSubQuery(), so the URL check is applied there rather than on the outer query.
     */
    private SQLQuery<String> traceLinkSubQuery(List<String> urls) {
        SQLQuery<String> subQuery = webLinkSubQuery(urls);
        return (SQLQuery) testPlanSubQuery()
                .where(subQuery.exists());
    }

    /**
     * Only ever used through exists() or notExists(), so the selected issueId column has no
     * effect. A row counts when its url is in the list and its testPlanId equals the test plan id
     * in scope.
     */
    private SQLQuery<String> webLinkSubQuery(List<String> urls) {
        return (SQLQuery) SQLExpressions
                .select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.url().in(urls))
                .where(TRACE_LINK.testPlanId().eq(TEST_PLAN.id()));
    }
}
