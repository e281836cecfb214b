package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.sql.SQLQuery;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;
import static com.querydsl.sql.SQLExpressions.select;

/**
 * Abstract class for the test plan field on tql statement
 * With common methods and objects like tables and queries to implement the filters
 */
public abstract class WhereTestPlan implements TQLWhereClause {

    // AUX methods

    /**
     * SQL Query to return a trace link with all test runs with test plans
     * @return subquery of the test plan ids linked to the test run of the current test result
     */
    protected SQLQuery<String> testPlanSubQuery(){
        // Correlated on TEST_RESULT.testRunId(), so the outer query must have TEST_RESULT in
        // scope. Callers add where clauses that can use the TEST_PLAN joined here.
        return (SQLQuery) select(TRACE_LINK.testPlanId())
                .from(TRACE_LINK)
                .innerJoin(TRACE_LINK.testRun(), TEST_RUN)
                .innerJoin(TRACE_LINK.testPlan(), TEST_PLAN)
                .where(TEST_RUN.id().eq(TEST_RESULT.testRunId()));
    }

}
