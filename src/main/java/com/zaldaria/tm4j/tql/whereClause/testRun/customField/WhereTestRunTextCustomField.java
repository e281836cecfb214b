/*
 * Filters a query on test-run text custom field values by requiring the shared value sub-query to
 * return at least one row.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunTextCustomField implements TQLWhereClause {
    private final List<Long> customFieldIds;

    public WhereTestRunTextCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<String> conditionValue = condition.getValue();

        // A single value is read for every operator, though only the equality branch uses it.
        String value = conditionValue.getOne();
        SQLQuery subQuery = subQuery();

        // Only equality narrows the sub-query to values whose string form equals the text; with
        // any other operator the EXISTS needs just one row from the unfiltered sub-query.
        if (operator.isEq()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.castStringValue().eq(value));
        }

        query = query.where(subQuery.exists());
        return query;
    }

    private SQLQuery subQuery() {
        return TestRunCustomFieldUtil.subQuery(customFieldIds);
    }
}
