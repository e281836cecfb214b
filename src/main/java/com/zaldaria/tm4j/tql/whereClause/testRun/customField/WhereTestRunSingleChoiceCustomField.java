/*
 * Filters a query on single-choice custom field values of test runs. The shared helper builds the
 * value sub-query from the condition, the custom field ids and the database accessor, and append
 * wraps it in EXISTS for IN or NOT EXISTS for NOT IN.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunSingleChoiceCustomField implements TQLWhereClause {

    private final TQLDatabaseAccessor databaseAccessor;
    private final List<Long> customFieldIds;

    public WhereTestRunSingleChoiceCustomField(TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        this.databaseAccessor = databaseAccessor;
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        // The sub-query is built before the operator is checked, so it is created even when
        // neither branch uses it.
        SQLQuery subQuery = subQuery(condition);

        if (operator.isIn()) {
            return query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        }

        // Any other operator adds no predicate and returns the query as given.
        return query;
    }

    private SQLQuery subQuery(TQLCondition condition) {
        return TestRunCustomFieldUtil.singleChoiceCustomFieldSubQuery(condition, customFieldIds, databaseAccessor);
    }

}
