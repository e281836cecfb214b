/*
 * Uses the same whole-day date comparisons as the direct planned-date filter, but through a
 * correlated EXISTS subquery, so an outer test case matches when one of its results lies in a test
 * run whose planned date meets the bound. Subclasses choose the date column.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.helpers.TQLDateHelper;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.Date;

public abstract class WhereTestRunPlannedDateInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase query) {
        TQLOperator op = cond.getOperator();
        TQLValue<Date> val = cond.getValue();
        Date dateVal = val.getDate();

        // TEST_CASE is absent from this FROM, so the correlation binds to the outer query's
        // TEST_CASE, and the separate TEST_CASE_SUB_QUERY alias keeps the two tables apart.
        SQLQuery<String> subQuery = (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));

        if (op.isGte()) {
            // The value returned by where is not reassigned here, because QueryBase.where adds the
            // predicate to query itself, and that same object is what gets returned.
            query.where(subQuery.where(getPlannedDateField().goe(TQLDateHelper.beginningOfDay(dateVal)))
                    .exists());
        } else if (op.isLte()) {
            query.where(subQuery.where(getPlannedDateField().loe(TQLDateHelper.endOfDay(dateVal)))
                    .exists());
        } else if (op.isEq()) {
            query.where(subQuery.where(getPlannedDateField().goe(TQLDateHelper.beginningOfDay(dateVal)))
                    .exists());
            query.where(subQuery.where(getPlannedDateField().loe(TQLDateHelper.endOfDay(dateVal)))
                    .exists());
        } else if (op.isGt()) {
            query.where(subQuery.where(getPlannedDateField().gt(TQLDateHelper.endOfDay(dateVal)))
                    .exists());
        } else if (op.isLt()) {
            query.where(subQuery.where(getPlannedDateField().lt(TQLDateHelper.beginningOfDay(dateVal)))
                    .exists());
        }

        // Any operator other than the five above adds nothing, so the query comes back unchanged.
        return query;
    }

    protected abstract DatePath<Date> getPlannedDateField();
}
