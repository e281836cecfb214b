/*
 * Applies a case-insensitive substring match on a test run's name or key for the LIKE operator,
 * and leaves the query unchanged otherwise.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

public class WhereTestRunKeyName implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition cond, QueryBase q) {
        TQLOperator op = cond.getOperator();
        TQLValue<String> val = cond.getValue();

        // Both the input and the columns are lower-cased, so an input of "Run" becomes "%run%" and
        // matches a name such as "Nightly RUN" or any key containing those letters.
        String likeValue = "%" + val.getOne().toLowerCase() + "%";

        if (op.isLike()) {
            return q.where(TQLTables.TEST_RUN.name().lower().like(likeValue)
                    .or(TQLTables.TEST_RUN.key().lower().like(likeValue)));
        } else {
            return q;
        }
    }

}
