/*
 * Narrows a query to test case priorities by name from a parsed condition. Whatever the operator,
 * it then restricts the priority rows to the test case priority option group.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE_PRIORITY;

import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.List;

public class WhereTestCasePriority implements TQLWhereClause {
    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> priorityNames = condition.getValue().getList();

        // EQ takes the IN path, so a single value becomes a one-element IN list. An operator other
        // than IN, EQ or NOT IN adds no name filter at all.
        if (operator.isIn() || operator.isEq()) {
            query =
                    query.where(TEST_CASE_PRIORITY.name().in(priorityNames));
        } else if (operator.isNotIn()) {
            query =
                    query.where(
                            TEST_CASE_PRIORITY
                                    .name()
                                    .notIn(priorityNames));
        }

        // Added after the branch so it applies to every operator, including those that added no
        // name test. Rows from other option groups that share a name are therefore excluded.
        query =
                query.where(
                        TEST_CASE_PRIORITY
                                .group()
                                .eq(
                                        TQLConstants.OptionValueGroup.TEST_CASE_PRIORITY
                                                .toString()));

        return query;
    }
}
