/*
 * Filters test cases by a checkbox custom field on the test plans their results are trace-linked
 * to. A subquery walks from a test result to its run, through trace links on the run id, to the
 * plan. It then checks for a checked value row on that plan and ties back to the outer TEST_CASE
 * by key. TRUE and NOT FALSE become EXISTS, and FALSE and NOT TRUE become NOT EXISTS.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan.customField;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.CUSTOM_FIELD_VALUE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE_SUB_QUERY;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_PLAN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;

public class WhereTestPlanInSubQueryCheckboxCustomField implements TQLWhereClause {

    /**
     * Custom field ids a checked value row may belong to.
     */
    private final List<Long> customFieldIds;

    public WhereTestPlanInSubQueryCheckboxCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        // The inner value subquery is correlated to the TEST_PLAN joined here, not to any plan in
        // the outer query. The outer query must bind TEST_CASE for the key match.
        SQLQuery<String> subQuery =
                (SQLQuery) SQLExpressions
                        .select(TEST_RESULT.id())
                        .from(TEST_RESULT)
                        .innerJoin(TEST_RESULT.testRun(), TEST_RUN)
                        .innerJoin(TEST_RESULT.testCase(), TEST_CASE_SUB_QUERY)
                        .innerJoin(TRACE_LINK)
                        .on(TRACE_LINK.testRunId().eq(TEST_RUN.id()))
                        .innerJoin(TRACE_LINK.testPlan(), TEST_PLAN)
                        .where(customFieldSubQueryForTestPlanInJoin().exists())
                        .where(TEST_CASE_SUB_QUERY.key().eq(TEST_CASE.key()));

        // A test case is true if any linked plan is checked. With FALSE, it passes only when no
        // linked plan is checked, which includes cases with no linked results.
        if (condition.isTrue() || condition.isNotFalse()) {
            return query.where(subQuery.exists());
        } else if (condition.isFalse() || condition.isNotTrue()) {
            return query.where(subQuery.notExists());
        }
        // Unlike the non-subquery checkbox filter, an unrecognised condition returns the query
        // unchanged.
        return query;
    }

    private SQLQuery customFieldSubQueryForTestPlanInJoin() {
        return TestPlanCustomFieldUtil.customFieldSubQueryForTestPlanInJoin(checkboxCustomFieldSubQuery());
    }

    /**
     * Only rows with booleanValue true count, so an unchecked value and an absent one both read as
     * false.
     */
    private SQLQuery checkboxCustomFieldSubQuery() {
        return (SQLQuery) TestPlanCustomFieldUtil
                .customFieldSubQuery(customFieldIds)
                .where(CUSTOM_FIELD_VALUE.booleanValue().isTrue());
    }
}
