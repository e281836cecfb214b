package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.join.TQLJoinUtils.testPlanIsPresentOnJoinStatement;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;
import static com.querydsl.sql.SQLExpressions.select;

/**
 * Filters on the Confluence pages that test plans are traced to. Values are compared with
 * TRACE_LINK.confluencePageId().
 */
public class WhereTestPlanConfluencePage extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> pageIds = condition.getValue().getList();

        // When TEST_PLAN is already joined, the page filter correlates to it directly; otherwise
        // it goes through the test run of each test result.
        if(testPlanIsPresentOnJoinStatement(query)){
            return filterForTestPlanOnJoinStatement(query, operator, pageIds);
        }

        return filterForTestResultsTable(query, operator, pageIds);
    }

    private QueryBase filterForTestResultsTable(QueryBase query, TQLOperator operator, List<String> pageIds) {

        // getting all trace links that have the conditioned confluence pages
        SQLQuery<String> subQuery = traceLinkSubQuery(pageIds);

        // Only IN and NOT IN add a filter here; EQ and any other operator return the query
        // unchanged.
        if(operator.isIn()){
            query = query.where(subQuery.exists());
        }else if(operator.isNotIn()){
            query = query.where(subQuery.notExists());
        }

        return query;
    }

    private QueryBase filterForTestPlanOnJoinStatement(QueryBase query, TQLOperator operator, List<String> pageIds) {

        SQLQuery<String> subQuery = confluencePageSubQuery(pageIds);

        if(operator.isIn()){
            query = query.where(subQuery.exists());
        }else if(operator.isNotIn()){
            query = query.where(subQuery.notExists());
        }

        return query;
    }

    // AUX methods
    private SQLQuery<String> traceLinkSubQuery(List<String> pageIds) {
        // TEST_PLAN.id() inside this subquery binds to the TEST_PLAN joined by testPlanSubQuery,
        // so it checks plans traced to the current test run.
        SQLQuery<String> subQuery = confluencePageSubQuery(pageIds);

        return testPlanSubQuery()
            .where(subQuery.exists());
    }

    /**
     * Query to return a trace link issue that belongs to a trace link with test plan and in certain confluence pages
     * @param pageIds List of confluence page ids
     * @return subquery to verify if exists a confluence page and is used on a trace link with a test plan
     */
    private SQLQuery<String> confluencePageSubQuery(List<String> pageIds) {

        // Correlated on TEST_PLAN.id(), so the caller must have TEST_PLAN in scope.
        return select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.confluencePageId().in(pageIds))
                .where(TRACE_LINK.testPlanId().eq(TEST_PLAN.id()));
    }

}
