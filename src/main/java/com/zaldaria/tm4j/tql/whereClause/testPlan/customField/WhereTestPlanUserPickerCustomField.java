/*
 * Filters by a test plan user picker custom field by adding an EXISTS or NOT EXISTS subquery. The
 * inner query is built here: custom field value rows for the held ids whose string-cast value is
 * in the condition's list. It is then wrapped by TestPlanCustomFieldUtil in one of two forms,
 * chosen by whether the outer query already joins the test plan.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan.customField;

import com.zaldaria.tm4j.tql.join.TQLJoinUtils;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.CUSTOM_FIELD_VALUE;

public class WhereTestPlanUserPickerCustomField implements TQLWhereClause {

    private final List<Long> customFieldIds;

    public WhereTestPlanUserPickerCustomField(final List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase<?> append(final TQLCondition condition, final QueryBase<?> queryBase) {
        TQLOperator operator = condition.getOperator();

        SQLQuery subQuery = TQLJoinUtils.testPlanIsPresentOnJoinStatement(queryBase) ?
                customFieldSubQueryForTestPlanInJoin(condition) :
                customFieldSubQueryForTestResults(condition);

        // IN and EQ both need a matching value row, and NOT IN needs none. Other operators add no
        // filter.
        if (operator.isIn() || operator.isEq()) {
            return queryBase.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return queryBase.where(subQuery.notExists());
        }
        return queryBase;
    }

    private SQLQuery customFieldSubQueryForTestPlanInJoin(final TQLCondition condition) {
        return TestPlanCustomFieldUtil.customFieldSubQueryForTestPlanInJoin(userPickerCustomFieldSubQuery(condition));
    }

    private SQLQuery customFieldSubQueryForTestResults(final TQLCondition condition) {
        return TestPlanCustomFieldUtil.customFieldSubQueryForTestResults(userPickerCustomFieldSubQuery(condition));
    }

    /**
     * The list is read even for EQ, so EQ behaves like IN with one item. For example, IN ("u1",
     * "u2") matches value rows whose string value is "u1" or "u2".
     */
    private SQLQuery userPickerCustomFieldSubQuery(final TQLCondition condition) {
        return (SQLQuery) TestPlanCustomFieldUtil.customFieldSubQuery(customFieldIds)
                .where(CUSTOM_FIELD_VALUE.castStringValue().in(condition.getValue().getList()));
    }
}
