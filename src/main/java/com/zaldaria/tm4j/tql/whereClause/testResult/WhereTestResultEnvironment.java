/*
 * Filters test results by environment name and restricts the match to option rows whose group is
 * the environment group.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult;

import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.ENVIRONMENT;

public class WhereTestResultEnvironment implements TQLWhereClause {

    @Override
    public QueryBase<?> append(final TQLCondition condition, final QueryBase<?> queryBase) {
        TQLOperator operator = condition.getOperator();
        TQLValue value = condition.getValue();

        // IN needs both the name match and the group match, so a name from another group never
        // qualifies.
        if (operator.isIn()) {
            return queryBase
                    .where(ENVIRONMENT.name().in(value.getList()))
                    .where(ENVIRONMENT.group().eq(TQLConstants.OptionValueGroup.ENVIRONMENT.toString()));
        } else if (operator.isNotIn()) {
            // The grouping is (name NOT IN list AND group matches) OR name IS NULL, so results
            // with no environment still pass. For example, NOT IN ("A") keeps "B" in the
            // environment group as well as rows whose name is null.
            return queryBase
                    .where(ENVIRONMENT.name().notIn(value.getList())
                            .and(ENVIRONMENT.group().eq(TQLConstants.OptionValueGroup.ENVIRONMENT.toString()))
                            .or(ENVIRONMENT.name().isNull()));
        }

        return queryBase;
    }
}
