package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;
import static com.querydsl.sql.SQLExpressions.select;

public class WhereTestPlanConfluencePageInSubQuery extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> pageIds = condition.getValue().getList();

        // Matches any test result whose test case has the outer TEST_CASE key and whose run is
        // traced to a plan linked to one of the pages. The separate TEST_CASE_SUB_QUERY alias
        // keeps the outer TEST_CASE from being rebound here.
        SQLQuery<String> subQuery =
                (SQLQuery) select(TEST_RESULT.id())
                    .from(TEST_RESULT)
                    .innerJoin(TEST_RESULT.testRun(), TEST_RUN)
                    .innerJoin(TEST_RESULT.testCase(), TEST_CASE_SUB_QUERY)
                    .innerJoin(TRACE_LINK).on(TRACE_LINK.testRunId().eq(TEST_RUN.id()))
                    .innerJoin(TRACE_LINK.testPlan(), TEST_PLAN)
                    .where(confluencePageSubQuery(pageIds).exists())
                    .where(TEST_CASE_SUB_QUERY.key().eq(TEST_CASE.key()))
            ;

        if(operator.isIn()){
            return query.where(subQuery.exists());
        }else if(operator.isNotIn()){
            return query.where(subQuery.notExists());
        }
        return query;
    }

    /**
     * Query to return a trace link issue that belongs to a trace link with test plan and in certain confluence pages
     * @param pageIds List of confluence page ids
     * @return subquery to verify if exists a confluence page and is used on a trace link with a test plan
     */
    private SQLQuery<String> confluencePageSubQuery(List<String> pageIds) {

        // TEST_PLAN.id() binds to the TEST_PLAN joined in the subquery built by append.
        return select(TRACE_LINK.issueId())
                .from(TRACE_LINK)
                .where(TRACE_LINK.confluencePageId().in(pageIds))
                .where(TRACE_LINK.testPlanId().eq(TEST_PLAN.id()));
    }

}
