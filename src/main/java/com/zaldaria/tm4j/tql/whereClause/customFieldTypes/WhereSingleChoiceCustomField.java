/*
 * Filters items by a single-choice custom field that the condition refers to by option name. The
 * names are resolved to option ids from the option table within the configured field ids. Those
 * ids are then compared with the value's integer column inside the subclass's base subquery: IN
 * tests EXISTS and NOT IN tests NOT EXISTS.
 */
package com.zaldaria.tm4j.tql.whereClause.customFieldTypes;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public abstract class WhereSingleChoiceCustomField implements TQLWhereClause {

    private final TQLDatabaseAccessor databaseAccessor;
    private final List<Long> customFieldIds;

    public WhereSingleChoiceCustomField(TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        this.databaseAccessor = databaseAccessor;
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        // This is built before the operator is checked, so the option lookup runs on every call,
        // including operators that end up adding nothing.
        SQLQuery subQuery = this.subQuery(condition);
        if (operator.isIn()) {
            BooleanExpression customFieldExpression = subQuery.exists();
            // A null in the list also admits items with no value row for the field, through NOT
            // EXISTS on the unfiltered base subquery.
            if (condition.getValue().listContainsNull()) {
                customFieldExpression = customFieldExpression.or(anyOptionForSubQuery().notExists());
            }
            return query.where(customFieldExpression);
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        }
        return query;
    }

    protected abstract SQLQuery anyOptionForSubQuery();

    protected SQLQuery subQuery(TQLCondition condition) {
        List<Integer> optionsIds = this.transformOptionNamesIntoOptionIds(condition);
        // Keeps the value rows whose integer column equals one of the resolved option ids.
        return (SQLQuery) anyOptionForSubQuery().where(TQLTables.CUSTOM_FIELD_VALUE.intValue().in(optionsIds));
    }

    protected List<Integer> transformOptionNamesIntoOptionIds(TQLCondition condition) {
        return this.databaseAccessor.run(sqlQueryFactory -> {
            // The double cast retypes the id projection as SQLQuery<Integer>. Names not found for
            // these field ids are simply absent from the result.
            SQLQuery<Integer> query = (SQLQuery) (Object) sqlQueryFactory.select(TQLTables.CUSTOM_FIELD_OPTION.id())
                    .from(TQLTables.CUSTOM_FIELD_OPTION);
            return query.where(TQLTables.CUSTOM_FIELD_OPTION.name().in(condition.getValue().getList()))
                    .where(TQLTables.CUSTOM_FIELD_OPTION.customFieldId().in(this.customFieldIds))
                    .fetch();
        });
    }

    protected List<Long> getCustomFieldIds() {
        return this.customFieldIds;
    }
}
