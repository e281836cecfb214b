/*
 * Filters test runs directly on their version id column, with no subquery. It adds an IN or NOT IN
 * predicate depending on the operator and otherwise leaves the query unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.dsl.BooleanExpression;

import java.util.List;

public class WhereTestRunVersion implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> versionIds = condition.getValue().getList();

        if (operator.isIn()) {
            BooleanExpression inExpression = TQLTables.TEST_RUN.versionId().in(versionIds);
            // A null in the list is matched through IS NULL, since SQL IN never matches a null
            // column.
            if (condition.getValue().listContainsNull()) {
                inExpression = inExpression.or(TQLTables.TEST_RUN.versionId().isNull());
            }
            query = query.where(inExpression);
        } else if (operator.isNotIn()) {
            // The added IS NULL keeps runs without a version, which NOT IN alone would drop
            // because comparing with null yields unknown.
            query = query.where(TQLTables.TEST_RUN.versionId().notIn(versionIds).or(TQLTables.TEST_RUN.versionId().isNull()));
        }
        return query;
    }
}
