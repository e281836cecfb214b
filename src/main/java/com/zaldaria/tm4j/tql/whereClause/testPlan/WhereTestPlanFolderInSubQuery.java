/*
 * Keeps or drops outer rows by whether any test result of a test case sharing the outer TEST_CASE
 * key ran in a test run trace-linked to a plan in the given folders. All of it sits in one
 * correlated subquery under EXISTS or NOT EXISTS, with no check of the outer joins.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;
import static com.querydsl.sql.SQLExpressions.select;

public class WhereTestPlanFolderInSubQuery extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<Integer> folderIds = condition.getValue().getList();

        // TEST_CASE_SUB_QUERY is a second test-case alias, so the key test compares with the outer
        // TEST_CASE row instead of joining to it.
        SQLQuery<String> subQuery =
                (SQLQuery) select(TEST_RESULT.id())
                        .from(TEST_RESULT)
                        .innerJoin(TEST_RESULT.testCase(), TEST_CASE_SUB_QUERY)
                        .innerJoin(TEST_RESULT.testRun(), TEST_RUN)
                        .innerJoin(TRACE_LINK).on(TRACE_LINK.testRunId().eq(TEST_RUN.id()))
                        .innerJoin(TRACE_LINK.testPlan(), TEST_PLAN)
                        .where(TEST_PLAN.folderId().in(folderIds))
                        .where(TEST_CASE_SUB_QUERY.key().eq(TEST_CASE.key()));

        if(operator.isIn()){
            return query.where(subQuery.exists());
        }else if(operator.isNotIn()){
            return query.where(subQuery.notExists());
        }
        // Operators other than IN and NOT IN, EQ included, add no filter.
        return query;
    }

}
