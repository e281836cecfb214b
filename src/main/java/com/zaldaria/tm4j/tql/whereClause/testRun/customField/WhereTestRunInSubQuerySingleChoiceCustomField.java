/*
 * Filters the outer query by whether some test result for the same test case key has a test run
 * whose single-choice value is one of the option names in the condition. The names are turned into
 * option ids with one database read while the clause is built. IN maps to exists, NOT IN to
 * notExists, and other operators leave the query untouched.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunInSubQuerySingleChoiceCustomField implements TQLWhereClause {
    private final TQLDatabaseAccessor databaseAccessor;
    private final List<Long> customFieldIds;

    public WhereTestRunInSubQuerySingleChoiceCustomField(TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        this.databaseAccessor = databaseAccessor;
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        // The subquery matches on the integer column against the resolved option ids.
        SQLQuery subQuery = subQuery(condition);

        SQLQuery<String> sq = (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .where(subQuery.exists())
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));
        // IN keeps a case when any of its runs selected one of the listed options.
        if (operator.isIn()) {
            return query.where(sq.exists());
        } else if (operator.isNotIn()) {
            // With NOT IN, a case matches when no run of it selected a listed option, and that
            // includes runs with no value at all.
            return query.where(sq.notExists());
        }

        return query;
    }

    private SQLQuery subQuery(TQLCondition condition) {
        return TestRunCustomFieldUtil.singleChoiceCustomFieldSubQuery(condition, customFieldIds, databaseAccessor);
    }
}
