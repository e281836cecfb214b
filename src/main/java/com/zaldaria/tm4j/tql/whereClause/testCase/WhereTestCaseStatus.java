/*
 * Narrows a query to test case statuses by name from a parsed condition, and always pins the
 * status rows to the test case status option group.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE_STATUS;

import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.List;

public class WhereTestCaseStatus implements TQLWhereClause {
    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<String> statusNames = condition.getValue().getList();

        // EQ shares the IN path. For an operator that is neither IN, EQ nor NOT IN, no name filter
        // is added, but the group filter below still applies.
        if (operator.isIn() || operator.isEq()) {
            query =
                    query.where(TEST_CASE_STATUS.name().in(statusNames));
        } else if (operator.isNotIn()) {
            query =
                    query.where(
                            TEST_CASE_STATUS
                                    .name()
                                    .notIn(statusNames));
        }

        // Placed after the branch so it holds for every operator. Without it, a status name from
        // another option group could satisfy the name test.
        query =
                query.where(
                        TEST_CASE_STATUS
                                .group()
                                .eq(
                                        TQLConstants.OptionValueGroup.TEST_CASE_STATUS
                                                .toString()));

        return query;
    }
}
