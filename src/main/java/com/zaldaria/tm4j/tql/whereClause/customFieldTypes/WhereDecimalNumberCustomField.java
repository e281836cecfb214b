/*
 * Filters items by a decimal custom field through an EXISTS subquery. The subclass supplies the
 * base subquery, and the operator adds one comparison on the value's decimal column.
 */
package com.zaldaria.tm4j.tql.whereClause.customFieldTypes;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

public abstract class WhereDecimalNumberCustomField implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<? extends Number> value = condition.getValue();
        // Any Number is widened to double first, so an integer literal such as 5 is compared as
        // 5.0 and both kinds of input take the same path. getOne reads a single value.
        Double doubleValue = value.getOne().doubleValue();
        SQLQuery subQuery = this.subQuery();
        if (operator.isEq()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.decimalValue().eq(doubleValue));
        } else if (operator.isGt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.decimalValue().gt(doubleValue));
        } else if (operator.isGte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.decimalValue().goe(doubleValue));
        } else if (operator.isLt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.decimalValue().lt(doubleValue));
        } else if (operator.isLte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.decimalValue().loe(doubleValue));
        }
        // where with no arguments adds no predicate, and an item matches when at least one value
        // row passes the comparison.
        subQuery = (SQLQuery) subQuery.where();
        query = query.where(subQuery.exists());
        return query;
    }

    protected abstract SQLQuery subQuery();
}
