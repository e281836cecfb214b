/*
 * Filters test cases by project from a parsed condition, using the project ids the condition has
 * already resolved rather than its raw value list.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

public class WhereTestCaseProjectKey implements TQLWhereClause {
    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();

        if (operator.isIn() || operator.isEq()) {
            // EQ is treated as IN. Any operator other than IN, EQ or NOT IN falls through, and the
            // query is returned untouched.
            return query.where(TEST_CASE.projectId().in(condition.getProjectIds()));
        } else if (operator.isNotIn()) {
            return query.where(TEST_CASE.projectId().notIn(condition.getProjectIds()));
        }
        return query;
    }
}
