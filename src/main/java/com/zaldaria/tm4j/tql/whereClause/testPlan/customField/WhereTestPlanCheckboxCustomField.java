/*
 * Filters by a test plan checkbox custom field, using only whether a checked value exists. TRUE
 * and NOT FALSE become EXISTS of a checked value row. FALSE and NOT TRUE become NOT EXISTS. The
 * subquery is correlated to the joined test plan when present, otherwise to the plans trace-linked
 * to the outer test result's run.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan.customField;

import com.zaldaria.tm4j.tql.join.TQLJoinUtils;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.CUSTOM_FIELD_VALUE;

public class WhereTestPlanCheckboxCustomField implements TQLWhereClause {

    /**
     * Ids of the custom fields a value row may belong to. Several ids are allowed, so a value on
     * any of them counts.
     */
    private final List<Long> customFieldIds;

    public WhereTestPlanCheckboxCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        if (TQLJoinUtils.testPlanIsPresentOnJoinStatement(query)) {
            return filterForTestPlanOnJoinStatement(condition, query);
        }
        return filterForTestResultsTable(condition, query);
    }

    private QueryBase filterForTestResultsTable(TQLCondition condition, QueryBase query) {
        SQLQuery subQuery = customFieldSubQueryForTestResults();

        // Because only checked rows are counted, a plan with no value row behaves as unchecked. "=
        // false" therefore also matches plans where the field was never set.
        if (condition.isTrue() || condition.isNotFalse()) {
            return query.where(subQuery.exists());
        } else if (condition.isFalse() || condition.isNotTrue()) {
            return query.where(subQuery.notExists());
        }
        // Reached only when the condition is none of the four checks, in which case the caller
        // receives null instead of a query.
        return null;
    }

    private QueryBase filterForTestPlanOnJoinStatement(TQLCondition condition, QueryBase query) {
        SQLQuery subQuery = customFieldSubQueryForTestPlanInJoin();

        if (condition.isTrue() || condition.isNotFalse()) {
            return query.where(subQuery.exists());
        } else if (condition.isFalse() || condition.isNotTrue()) {
            return query.where(subQuery.notExists());
        }
        return null;
    }

    private SQLQuery customFieldSubQueryForTestPlanInJoin() {
        return TestPlanCustomFieldUtil.customFieldSubQueryForTestPlanInJoin(checkboxCustomFieldSubQuery());
    }

    private SQLQuery customFieldSubQueryForTestResults() {
        return TestPlanCustomFieldUtil.customFieldSubQueryForTestResults(checkboxCustomFieldSubQuery());
    }

    /**
     * Keeps only rows with booleanValue true, so an unchecked row and a missing row look the same
     * to the EXISTS tests above.
     */
    private SQLQuery checkboxCustomFieldSubQuery() {
        return (SQLQuery) TestPlanCustomFieldUtil.customFieldSubQuery(customFieldIds)
                .where(CUSTOM_FIELD_VALUE.booleanValue().isTrue());
    }
}
