/*
 * Filters the outer query to test cases that have a test result whose test run holds a date custom
 * field value meeting the condition. The value goes into the per-run custom field subquery, which
 * sits inside an exists over test results linked to the outer test case by key. Comparisons work
 * on whole days through the day-start and day-end helpers.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.helpers.TQLDateHelper;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.Date;
import java.util.List;

public class WhereTestRunInSubQueryDateCustomField implements TQLWhereClause {
    private final List<Long> customFieldIds;

    public WhereTestRunInSubQueryDateCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<Date> value = condition.getValue();
        Date date = value.getDate();
        SQLQuery subQuery = subQuery();
        // Equality covers the whole day, from its beginning to its end, so a stored time of day
        // does not stop a match.
        if (operator.isEq()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.dateValue().goe(TQLDateHelper.beginningOfDay(date)))
                    .where(TQLTables.CUSTOM_FIELD_VALUE.dateValue().loe(TQLDateHelper.endOfDay(date)));
        } else if (operator.isGt()) {
            // Strictly after uses the end of the given day, so values later on that same day do
            // not count.
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.dateValue().gt(TQLDateHelper.endOfDay(date)));
        } else if (operator.isGte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.dateValue().goe(TQLDateHelper.beginningOfDay(date)));
        } else if (operator.isLt()) {
            // Strictly before uses the beginning of the given day, so any time on that day is
            // excluded.
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.dateValue().lt(TQLDateHelper.beginningOfDay(date)));
        } else if (operator.isLte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.dateValue().loe(TQLDateHelper.endOfDay(date)));
        }

        // If the operator is none of the five handled, the subquery carries no date predicate, and
        // any stored value of the field satisfies it.
        SQLQuery<String> sq = (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .where(subQuery.exists())
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));

        // Only exists is ever added here; no operator produces a negated match.
        query = query.where(sq.exists());
        return query;
    }

    private SQLQuery subQuery() {
        return TestRunCustomFieldUtil.subQuery(customFieldIds);
    }
}
