/*
 * Filters items by a checkbox custom field through an EXISTS test on a subquery that subclasses
 * build, and subQueryWhere adds the checked-value filter to it.
 */
package com.zaldaria.tm4j.tql.whereClause.customFieldTypes;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

public abstract class WhereCheckboxCustomField implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        SQLQuery subQuery = this.subQuery();
        // Any condition that is neither true nor not-false uses NOT EXISTS, so items with no
        // stored value count as unchecked.
        if (condition.isTrue() || condition.isNotFalse()) {
            return query.where(subQuery.exists());
        } else {
            return query.where(subQuery.notExists());
        }
    }

    protected abstract SQLQuery subQuery();

    protected SQLQuery subQueryWhere(SQLQuery subQuery) {
        return (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.booleanValue().isTrue());
    }
}
