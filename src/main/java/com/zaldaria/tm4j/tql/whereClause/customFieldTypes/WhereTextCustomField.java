/*
 * Filters items by a text custom field with an EXISTS subquery. Equality compares the value cast
 * to string exactly, while LIKE matches a substring regardless of case.
 */
package com.zaldaria.tm4j.tql.whereClause.customFieldTypes;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

public abstract class WhereTextCustomField implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<String> value = condition.getValue();
        String fieldName = value.getOne();
        SQLQuery subQuery = this.subQuery();
        if (operator.isEq()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.castStringValue().eq(fieldName));
        } else if (operator.isLike()) {
            // Both sides are lowercased and the term is wrapped in %, so 'Abc' becomes '%abc%' and
            // matches 'xABCy'. A % or _ in the term keeps its LIKE meaning.
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.stringValue().lower().like("%" + fieldName.toLowerCase() + "%"));
        }
        subQuery = (SQLQuery) subQuery.where();
        query = query.where(subQuery.exists());
        return query;
    }

    protected abstract SQLQuery subQuery();
}
