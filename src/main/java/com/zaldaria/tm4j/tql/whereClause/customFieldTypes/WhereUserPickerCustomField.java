/*
 * Filters items by a user picker custom field, comparing the value cast to string directly with
 * the listed values, with no lookup. IN uses EXISTS and NOT IN uses NOT EXISTS on a subquery built
 * by the subclass.
 */
package com.zaldaria.tm4j.tql.whereClause.customFieldTypes;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.SQLQuery;

public abstract class WhereUserPickerCustomField implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        SQLQuery subQuery = this.subQuery(condition);
        if (operator.isIn()) {
            BooleanExpression labelExpression = subQuery.exists();
            // With null listed, items that have no user value for the field also match, ORed with
            // the listed-user test.
            if (condition.getValue().listContainsNull()) {
                labelExpression = labelExpression.or(anyUserForSubQuery().notExists());
            }
            return query.where(labelExpression);
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        }
        return query;
    }

    protected abstract SQLQuery anyUserForSubQuery();

    private SQLQuery subQuery(TQLCondition condition) {
        // The condition's list goes straight into the IN filter on top of the subclass's base
        // subquery.
        return (SQLQuery) anyUserForSubQuery().where(TQLTables.CUSTOM_FIELD_VALUE.castStringValue().in(condition.getValue().getList()));
    }
}
