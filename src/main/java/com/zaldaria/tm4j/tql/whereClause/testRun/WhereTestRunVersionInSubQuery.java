/*
 * Filters test cases by the versions of the runs they were executed in. append builds a subquery
 * of test results whose run version id is listed and whose case shares the outer test case key. It
 * applies EXISTS for IN and NOT EXISTS for NOT IN, and does nothing for other operators.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunVersionInSubQuery implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<String> versionIds = condition.getValue().getList();

        // No IS NULL branch is added here, so results of runs without a version never match, even
        // when the list holds null.
        SQLQuery<String> subQuery = (SQLQuery) SQLExpressions
                .select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .where(TQLTables.TEST_RUN.versionId().in(versionIds))
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));

        if (operator.isIn()) {
            return query.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            return query.where(subQuery.notExists());
        } else {
            return query;
        }
    }

}
