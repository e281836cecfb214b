/*
 * Runs a case-insensitive substring search over test case name and key for the LIKE operator;
 * other operators leave the query unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

/**
 * Test cases name or key field
 */
public class WhereTestCaseKeyName implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        TQLValue<String> value = condition.getValue();
        // Both sides are lowered, so the input "Login" becomes "%login%" and matches a name such
        // as "User LOGIN page" or a key containing it.
        String likeValue = "%" + value.getOne().toLowerCase() + "%";

        if (operator.isLike()) {
            // OR makes a hit in either column enough.
            return query.where( //
                    TQLTables.TEST_CASE.name().lower().like(likeValue) //
                            .or(TQLTables.TEST_CASE.key().lower().like(likeValue)) //
            );
        }

        return query;

    }

}
