/*
 * Filters items by a multi-choice custom field whose options the condition names. The names are
 * resolved to option ids within the configured field ids, and those ids are matched against the
 * dash-delimited string in each value row. IN becomes EXISTS over rows that hold any of the ids,
 * ORed with the absence of any value when null is listed. NOT IN becomes NOT EXISTS.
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

import java.util.Iterator;
import java.util.List;

public abstract class WhereMultiChoiceCustomField implements TQLWhereClause {

    private final TQLDatabaseAccessor databaseAccessor;
    private final List<Long> customFieldIds;

    public WhereMultiChoiceCustomField(TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        this.databaseAccessor = databaseAccessor;
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        // The lookup runs at once through databaseAccessor, once per append call, before any
        // predicate is built.
        List<Number> optionsIds = this.transformOptionNamesIntoOptionIds(condition);
        if (operator.isIn()) {
            boolean containsNull = condition.getValue().listContainsNull();
            // When only null is listed, the query matches items with no value row for the field at
            // all.
            if (optionsIds.isEmpty() && containsNull) {
                return query.where(anyOptionForSubQuery().notExists());
            } else if (optionsIds.isEmpty()) {
                // No names resolve and no null is listed, so no item matches.
                return query.where(anyOptionForSubQuery().exists().and(anyOptionForSubQuery().notExists()));
            } else {
                SQLQuery subQuery = this.subQuery(optionsIds);
                BooleanExpression customFieldExpression = subQuery.exists();
                // With null listed, items with no value row also pass, ORed with the id match.
                if (containsNull) {
                    customFieldExpression = customFieldExpression.or(anyOptionForSubQuery().notExists());
                }
                return query.where(customFieldExpression);
            }
        } else if (operator.isNotIn()) {
            // If no names resolve, no item is excluded.
            if (optionsIds.isEmpty()) {
                return query;
            }
            return query.where(this.subQuery(optionsIds).notExists());
        }
        return query;
    }

    protected abstract SQLQuery customFieldSubQuery();

    protected List<Long> getCustomFieldIds() {
        return this.customFieldIds;
    }

    private SQLQuery anyOptionForSubQuery() {
        return this.customFieldSubQuery();
    }

    /**
     * Chains one LIKE per id with OR onto a fresh customFieldSubQuery. For example, ids 3 and 7
     * give like '%-3-%' or like '%-7-%'.
     */
    private SQLQuery subQuery(List<Number> optionsIds) {
        SQLQuery query = this.customFieldSubQuery();
        if (!optionsIds.isEmpty()) {
            Iterator<Number> iterator = optionsIds.iterator();
            BooleanExpression like = null;
            while (iterator.hasNext()) {
                if (like == null) {
                    like = getLikeExpression(iterator.next());
                } else {
                    like = like.or(getLikeExpression(iterator.next()));
                }
            }
            if (like != null) {
                return (SQLQuery) query.where(like);
            }
        }
        return query;
    }

    private List<Number> transformOptionNamesIntoOptionIds(TQLCondition condition) {
        return this.databaseAccessor.run(sqlQueryFactory -> {
            // The double cast retypes the selected id projection as SQLQuery<Number> for fetch.
            SQLQuery<Number> query = (SQLQuery) (Object) sqlQueryFactory.select(TQLTables.CUSTOM_FIELD_OPTION.id())
                    .from(TQLTables.CUSTOM_FIELD_OPTION);
            // Unknown names and options that belong to other custom fields are dropped, so the
            // returned list can be shorter than the input.
            return query.where(TQLTables.CUSTOM_FIELD_OPTION.name().in(condition.getValue().getList()))
                    .where(TQLTables.CUSTOM_FIELD_OPTION.customFieldId().in(this.customFieldIds))
                    .fetch();
        });
    }

    // Selected options are stored as dash-delimited option ids
    private BooleanExpression getLikeExpression(Number optionId) {
        // Example: id 7 gives '%-7-%', which matches '-3-7-' but not '-17-', because the dashes
        // delimit whole ids.
        return TQLTables.CUSTOM_FIELD_VALUE.stringValue().like("%-" + optionId + "-%");
    }
}
