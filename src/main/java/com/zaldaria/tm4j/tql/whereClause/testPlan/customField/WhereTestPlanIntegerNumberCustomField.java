/*
 * Restricts a query to rows where a test plan integer custom field value satisfies the condition's
 * comparison. It first checks whether the incoming query already joins the test plan, then picks
 * the matching base subquery from TestPlanCustomFieldUtil. It adds one comparison to that subquery
 * and appends the result to the caller's query as an EXISTS.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan.customField;

import com.zaldaria.tm4j.tql.join.TQLJoinUtils;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestPlanIntegerNumberCustomField implements TQLWhereClause {
    /**
     * Custom field ids passed unchanged to whichever TestPlanCustomFieldUtil subquery append
     * selects.
     */
    private final List<Long> customFieldIds;

    public WhereTestPlanIntegerNumberCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }


    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<? extends Number> tqlValue = condition.getValue();
        // intValue truncates toward zero, so -2.5 becomes -2 and 4.9 becomes 4 before comparing.
        int number = tqlValue.getOne().intValue();

        // The choice depends on the incoming query's joins. A query that already joins the test
        // plan gets the subquery built for a joined plan; any other query gets the one built
        // through test results.
        SQLQuery subQuery = TQLJoinUtils.testPlanIsPresentOnJoinStatement(query) ? customFieldSubQueryForTestPlanInJoin() : customFieldSubQueryForTestResults();

        // An operator other than these five leaves the subquery without a value comparison.
        if (operator.isEq()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().eq(number));
        } else if (operator.isGt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().gt(number));
        } else if (operator.isGte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().goe(number));
        } else if (operator.isLt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().lt(number));
        } else if (operator.isLte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().loe(number));
        }
        // The comparison sits inside the subquery, so one matching custom field value row is
        // enough for the outer row to pass.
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
