/*
 * Filters by a test plan date custom field, comparing whole days. A value subquery is built,
 * correlated to the joined test plan if present or else through trace links to the outer test
 * result. A day-bounded predicate is then added for EQ, GT, GTE, LT or LTE, and the result is
 * wrapped in EXISTS.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan.customField;

import com.zaldaria.tm4j.tql.join.TQLJoinUtils;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.Date;
import java.util.List;

import static com.zaldaria.tm4j.tql.helpers.TQLDateHelper.beginningOfDay;
import static com.zaldaria.tm4j.tql.helpers.TQLDateHelper.endOfDay;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.CUSTOM_FIELD_VALUE;

public class WhereTestPlanDateCustomField implements TQLWhereClause {

    /**
     * Any of these custom field ids may hold the matching date.
     */
    private final List<Long> customFieldIds;

    public WhereTestPlanDateCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<Date> value = condition.getValue();
        Date date = value.getDate();

        // Decides the correlation before the predicate is added, so every operator branch below
        // applies to whichever subquery was chosen.
        SQLQuery subQuery = TQLJoinUtils.testPlanIsPresentOnJoinStatement(query) ?
                customFieldSubQueryForTestPlanInJoin() : customFieldSubQueryForTestResults();

        // EQ spans the whole day with both bounds inclusive. For a date on the 5th, any value from
        // beginningOfDay(5th) through endOfDay(5th) matches, whatever the time part of the input.
        if (operator.isEq()) {
            subQuery =
                    (SQLQuery) subQuery
                            .where(CUSTOM_FIELD_VALUE.dateValue().goe(beginningOfDay(date)))
                            .where(CUSTOM_FIELD_VALUE.dateValue().loe(endOfDay(date)));
        } else if (operator.isGt()) {
            // Comparing against endOfDay makes GT exclude the entire given day. A value late on
            // the same day still fails the check.
            subQuery = (SQLQuery) subQuery.where(CUSTOM_FIELD_VALUE.dateValue().gt(endOfDay(date)));
        } else if (operator.isGte()) {
            subQuery = (SQLQuery) subQuery.where(CUSTOM_FIELD_VALUE.dateValue().goe(beginningOfDay(date)));
        } else if (operator.isLt()) {
            // LT compares against beginningOfDay, so any time on the given day is excluded.
            subQuery = (SQLQuery) subQuery.where(CUSTOM_FIELD_VALUE.dateValue().lt(beginningOfDay(date)));
        } else if (operator.isLte()) {
            subQuery = (SQLQuery) subQuery.where(CUSTOM_FIELD_VALUE.dateValue().loe(endOfDay(date)));
        }

        // An operator outside the five leaves only the field-id and correlation filters. The query
        // then keeps any plan that has some value row for these fields.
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
