/*
 * Filters items by a date custom field. The operator adds a whole-day comparison on the value's
 * date column to a subquery built by the subclass, and an item matches when that subquery returns
 * any row.
 */
package com.zaldaria.tm4j.tql.whereClause.customFieldTypes;

import com.zaldaria.tm4j.tql.helpers.TQLDateHelper;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.Date;

public abstract class WhereDateCustomField implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<Date> value = condition.getValue();
        Date date = value.getDate();
        SQLQuery subQuery = this.subQuery();
        // Equality is an inclusive range from beginningOfDay to endOfDay on a single value row,
        // with both bounds ANDed inside the subquery.
        if (operator.isEq()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.dateValue().goe(TQLDateHelper.beginningOfDay(date)))
                    .where(TQLTables.CUSTOM_FIELD_VALUE.dateValue().loe(TQLDateHelper.endOfDay(date)));
        } else if (operator.isGt()) {
            // > compares past endOfDay and < compares before beginningOfDay, so the named day is
            // left out; >= and <= include it.
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.dateValue().gt(TQLDateHelper.endOfDay(date)));
        } else if (operator.isGte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.dateValue().goe(TQLDateHelper.beginningOfDay(date)));
        } else if (operator.isLt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.dateValue().lt(TQLDateHelper.beginningOfDay(date)));
        } else if (operator.isLte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.dateValue().loe(TQLDateHelper.endOfDay(date)));
        }
        // Any other operator arrives here with no date filter, so the EXISTS holds for any value
        // row the subquery finds.
        query = query.where(subQuery.exists());
        return query;
    }

    protected abstract SQLQuery subQuery();
}
