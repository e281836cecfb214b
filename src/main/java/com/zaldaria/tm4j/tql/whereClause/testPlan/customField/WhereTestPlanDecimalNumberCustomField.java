/*
 * Filters by a test plan decimal custom field. It takes the condition's first value as a double
 * and adds an EQ, GT, GTE, LT or LTE predicate on the stored decimal value. This runs inside a
 * value subquery correlated to the joined test plan, or else through trace links to the outer test
 * result. The query keeps a row when that subquery finds a match.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan.customField;

import com.zaldaria.tm4j.tql.join.TQLJoinUtils;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.CUSTOM_FIELD_VALUE;

public class WhereTestPlanDecimalNumberCustomField implements TQLWhereClause {
    /**
     * Ids of the custom fields whose decimal values are compared; a match on any of them is
     * enough.
     */
    private final List<Long> customFieldIds;

    public WhereTestPlanDecimalNumberCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<? extends Number> conditionValue = condition.getValue();
        // Only the first value of the condition is used. An integer input such as 5 is compared as
        // 5.0, and a value past double precision is rounded.
        double value = conditionValue.getOne().doubleValue();

        // The correlation is chosen from the outer query's joins before any comparison is
        // attached.
        SQLQuery subQuery = TQLJoinUtils.testPlanIsPresentOnJoinStatement(query) ?
                customFieldSubQueryForTestPlanInJoin() : customFieldSubQueryForTestResults();

        if (operator.isEq()) {
            subQuery = (SQLQuery) subQuery.where(CUSTOM_FIELD_VALUE.decimalValue().eq(value));
        } else if (operator.isGt()) {
            subQuery = (SQLQuery) subQuery.where(CUSTOM_FIELD_VALUE.decimalValue().gt(value));
        } else if (operator.isGte()) {
            subQuery = (SQLQuery) subQuery.where(CUSTOM_FIELD_VALUE.decimalValue().goe(value));
        } else if (operator.isLt()) {
            subQuery = (SQLQuery) subQuery.where(CUSTOM_FIELD_VALUE.decimalValue().lt(value));
        } else if (operator.isLte()) {
            subQuery = (SQLQuery) subQuery.where(CUSTOM_FIELD_VALUE.decimalValue().loe(value));
        }

        // With an operator outside the five, no decimal comparison is added. The query then only
        // needs some value row for these fields to exist.
        query = query.where(subQuery.exists());
        return query;
    }

    private SQLQuery customFieldSubQueryForTestPlanInJoin() {
        return TestPlanCustomFieldUtil.customFieldSubQueryForTestPlanInJoin(customFieldIds);
    }

    private SQLQuery customFieldSubQueryForTestResults() {
        return TestPlanCustomFieldUtil.customFieldSubQueryForTestResults(customFieldIds);
    }
}
