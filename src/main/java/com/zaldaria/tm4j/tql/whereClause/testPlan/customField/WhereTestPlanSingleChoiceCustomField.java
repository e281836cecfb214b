/*
 * Turns a test plan single-choice custom field condition into an EXISTS or NOT EXISTS filter on
 * the outer query. The inner query comes from TestPlanCustomFieldUtil and is built from the
 * condition, the held field ids and the database accessor. One of two wrapping forms is then
 * chosen, depending on whether the outer query already joins the test plan.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan.customField;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.join.TQLJoinUtils;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestPlanSingleChoiceCustomField implements TQLWhereClause {

    private final TQLDatabaseAccessor databaseAccessor;
    private final List<Long> customFieldIds;

    public WhereTestPlanSingleChoiceCustomField(final TQLDatabaseAccessor databaseAccessor, final List<Long> customFieldIds) {
        this.databaseAccessor = databaseAccessor;
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase<?> append(final TQLCondition condition, final QueryBase<?> queryBase) {
        TQLOperator operator = condition.getOperator();

        // The check runs on the incoming query, so the wrapping form matches the joins already
        // present. Both branches wrap the same single-choice inner query.
        SQLQuery subQuery = TQLJoinUtils.testPlanIsPresentOnJoinStatement(queryBase) ?
                customFieldSubQueryForTestPlanInJoin(condition) :
                customFieldSubQueryForTestResults(condition);

        // IN and EQ both mean at least one matching value row exists, and NOT IN means none does.
        // Any other operator returns the query unchanged, with no filter added.
        if (operator.isIn() || operator.isEq()) {
            return queryBase.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return queryBase.where(subQuery.notExists());
        }
        return queryBase;
    }

    private SQLQuery customFieldSubQueryForTestPlanInJoin(final TQLCondition condition) {
        return TestPlanCustomFieldUtil.customFieldSubQueryForTestPlanInJoin(singleChoiceCustomFieldSubQuery(condition));
    }

    private SQLQuery customFieldSubQueryForTestResults(final TQLCondition condition) {
        return TestPlanCustomFieldUtil.customFieldSubQueryForTestResults(singleChoiceCustomFieldSubQuery(condition));
    }

    private SQLQuery singleChoiceCustomFieldSubQuery(final TQLCondition condition) {
        return TestPlanCustomFieldUtil.singleChoiceCustomFieldSubQuery(condition, customFieldIds, databaseAccessor);
    }
}
