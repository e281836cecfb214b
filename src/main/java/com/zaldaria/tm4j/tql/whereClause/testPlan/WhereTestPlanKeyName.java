/*
 * Adds a case-insensitive substring match of a single value against the plan name or key; only
 * LIKE adds a filter.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

public class WhereTestPlanKeyName implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        TQLValue<String> value = condition.getValue();

        // Both sides are lowercased, e.g. "Reg" becomes "%reg%" and matches a plan named
        // "Regression" or keyed "REG-3". getOne runs before the operator check.
        String likeValue = "%"+value.getOne().toLowerCase()+"%";
        if(operator.isLike()){
            return query.where(TEST_PLAN.name().lower().like(likeValue).or(TEST_PLAN.key().lower().like(likeValue)));
        }
        return query;
    }

}
