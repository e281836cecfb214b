/*
 * Filters items by an integer custom field. The comparison is handed to
 * CustomFieldUtil.addIntValueCondition, and an item matches when the resulting subquery returns a
 * row.
 */
package com.zaldaria.tm4j.tql.whereClause.customFieldTypes;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

public abstract class WhereIntegerNumberCustomField implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<? extends Number> value = condition.getValue();
        SQLQuery subQuery = this.subQuery();
        subQuery = CustomFieldUtil.addIntValueCondition(operator, value, subQuery);
        // An empty where adds nothing, and an unsupported operator yields an EXISTS over the
        // unfiltered subquery.
        subQuery = (SQLQuery) subQuery.where();
        query = query.where(subQuery.exists());
        return query;
    }

    protected abstract SQLQuery subQuery();
}
