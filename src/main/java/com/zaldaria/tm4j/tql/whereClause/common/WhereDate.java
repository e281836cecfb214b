/*
 * Turns one date condition into a predicate on the DatePath given at construction and adds it to
 * the caller's query. The comparison uses day bounds from TQLDateHelper, not the exact instant.
 */
package com.zaldaria.tm4j.tql.whereClause.common;

import com.zaldaria.tm4j.tql.helpers.TQLDateHelper;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.DatePath;

import java.util.Date;

public class WhereDate implements TQLWhereClause {

    private DatePath<Date> dateField;

    public WhereDate(DatePath<Date> dateField) {
        this.dateField = dateField;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<Date> value = condition.getValue();
        Date date = value.getDate();
        if (operator.isGte()) {
            query = query.where(this.dateField.goe(TQLDateHelper.beginningOfDay(date)));
        } else if (operator.isLte()) {
            query = query.where(this.dateField.loe(TQLDateHelper.endOfDay(date)));
        } else if (operator.isEq()) {
            // Equality becomes a range from beginningOfDay to endOfDay, both inclusive, and the
            // two where calls are ANDed.
            query = query.where(this.dateField.goe(TQLDateHelper.beginningOfDay(date)));
            query = query.where(this.dateField.loe(TQLDateHelper.endOfDay(date)));
        } else if (operator.isGt()) {
            // Strict operators leave out the named day itself: > compares past endOfDay and <
            // compares before beginningOfDay. An operator that matches no branch leaves the query
            // as it is.
            query = query.where(this.dateField.gt(TQLDateHelper.endOfDay(date)));
        } else if (operator.isLt()) {
            query = query.where(this.dateField.lt(TQLDateHelper.beginningOfDay(date)));
        }
        return query;
    }
}
