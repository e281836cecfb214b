/*
 * Filters test results by their version id column against the condition's list, with explicit
 * handling of results that have no version. IN matches listed ids, plus null ones when the list
 * holds a null; NOT IN matches unlisted ids and null ones; other operators leave the query as it
 * is.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.BooleanExpression;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

/**
 * Implementation of WHERE condition for version Test Result TQL field
 */
public class WhereTestResultVersion implements TQLWhereClause {
    public QueryBase append(TQLCondition condition, QueryBase qb) {
        TQLOperator operator = condition.getOperator();
        List<String> versionIds = condition.getValue().getList();
        if (operator.isIn()) {
            BooleanExpression whereCondition = TEST_RESULT.jiraVersionId().in(versionIds);
            if (condition.getValue().listContainsNull()) {
                whereCondition = whereCondition.or(TEST_RESULT.jiraVersionId().isNull());
            }
            return qb.where(whereCondition);
        } else if (operator.isNotIn()) {
            // The is-null branch is needed because SQL NOT IN on a null column evaluates to
            // unknown, which would otherwise drop results without a version.
            return qb.where(
                    TEST_RESULT.jiraVersionId().notIn(versionIds)
                            .or(TEST_RESULT.jiraVersionId().isNull())
            );
        }
        return qb;
    }
}
