/*
 * Filters by a test plan text custom field by adding an EXISTS subquery over custom field values.
 * The base subquery depends on whether the outer query already joins the test plan. For EQ or IN,
 * a filter on the stored value cast to a string is then added to it.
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

public class WhereTestPlanTextCustomField implements TQLWhereClause {

    private final List<Long> customFieldIds;

    public WhereTestPlanTextCustomField(final List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase<?> append(final TQLCondition condition, final QueryBase<?> queryBase) {
        TQLOperator operator = condition.getOperator();
        TQLValue<String> value = condition.getValue();

        // Both base subqueries take only the field ids, and the condition's value is applied to
        // the result afterwards.
        SQLQuery subQuery = TQLJoinUtils.testPlanIsPresentOnJoinStatement(queryBase) ?
                customFieldSubQueryForTestPlanInJoin() :
                customFieldSubQueryForTestResults();

        // EQ compares against the single value and IN against the list. Any other operator adds no
        // value filter, so the EXISTS then only needs some value row for these fields. The cast is
        // needed because where returns the wider query type.
        if (operator.isEq()) {
            subQuery = (SQLQuery) subQuery.where(CUSTOM_FIELD_VALUE.castStringValue().eq(value.getOne()));
        } else if (operator.isIn()) {
            subQuery = (SQLQuery) subQuery.where(CUSTOM_FIELD_VALUE.castStringValue().in(value.getList()));
        }

        // The filter is EXISTS for every operator and is never negated.
        return queryBase.where(subQuery.exists());
    }

    private SQLQuery customFieldSubQueryForTestPlanInJoin() {
        return TestPlanCustomFieldUtil.customFieldSubQueryForTestPlanInJoin(customFieldIds);
    }

    private SQLQuery customFieldSubQueryForTestResults() {
        return TestPlanCustomFieldUtil.customFieldSubQueryForTestResults(customFieldIds);
    }
}
