/*
 * Serves as the base for planned-date filters: subclasses supply the date column through
 * getPlannedDateField, and append turns a comparison on a calendar day into bounds on that column.
 * Each operator widens the day to its full span with TQLDateHelper, so comparisons work on whole
 * days rather than the exact instant in the value.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.helpers.TQLDateHelper;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.DatePath;

import java.util.Date;

public abstract class WhereTestRunPlannedDate implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase query) {
        TQLOperator op = cond.getOperator();
        TQLValue<Date> val = cond.getValue();
        Date dateVal = val.getDate();

        if (op.isGte()) {
            query = query.where(getPlannedDateField().goe(TQLDateHelper.beginningOfDay(dateVal)));
        } else if (op.isLte()) {
            query = query.where(getPlannedDateField().loe(TQLDateHelper.endOfDay(dateVal)));
        } else if (op.isEq()) {
            query = query.where(getPlannedDateField().goe(TQLDateHelper.beginningOfDay(dateVal)));
            query = query.where(getPlannedDateField().loe(TQLDateHelper.endOfDay(dateVal)));
        } else if (op.isGt()) {
            // Strictly after day D means after the end of D, and strictly before means before the
            // start of D, so no time within D satisfies either one.
            query = query.where(getPlannedDateField().gt(TQLDateHelper.endOfDay(dateVal)));
        } else if (op.isLt()) {
            query = query.where(getPlannedDateField().lt(TQLDateHelper.beginningOfDay(dateVal)));
        }

        return query;
    }

    protected abstract DatePath<Date> getPlannedDateField();
}
