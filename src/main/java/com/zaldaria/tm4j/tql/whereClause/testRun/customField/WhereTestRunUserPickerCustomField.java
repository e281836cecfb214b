/*
 * Filters a query on test-run user-picker custom field values: the shared value sub-query is
 * narrowed to the condition's list, then used as EXISTS for IN or NOT EXISTS for NOT IN.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunUserPickerCustomField implements TQLWhereClause {

    private final List<Long> customFieldIds;

    public WhereTestRunUserPickerCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        SQLQuery subQuery = subQuery(condition);

        if (operator.isIn()) {
            return query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        }

        // Other operators return the query unchanged.
        return query;
    }

    private SQLQuery subQuery(TQLCondition condition) {
        // Values are compared as strings, so each list entry must equal the string form of a
        // stored value.
        return (SQLQuery) TestRunCustomFieldUtil.subQuery(customFieldIds)
                .where(TQLTables.CUSTOM_FIELD_VALUE.castStringValue().in(condition.getValue().getList()));
    }
}
