/*
 * Filters the outer query by whether some test result for the same test case key has a test run
 * whose multi-choice value contains any of the option names in the condition. Building the clause
 * reads the database once to turn those names into option ids. IN keeps matching cases, NOT IN
 * keeps the rest, and other operators change nothing.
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

public class WhereTestRunInSubQueryMultiChoiceCustomField implements TQLWhereClause {
    private final TQLDatabaseAccessor databaseAccessor;
    private final List<Long> customFieldIds;

    public WhereTestRunInSubQueryMultiChoiceCustomField(TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        this.databaseAccessor = databaseAccessor;
        this.customFieldIds = customFieldIds;
    }

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        // The option name lookup happens here, before the operator is checked, even when the
        // operator ends up adding nothing.
        SQLQuery subQuery = subQuery(condition);

        SQLQuery<String> sq = (SQLQuery) SQLExpressions.select(TQLTables.TEST_RESULT.id())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE_SUB_QUERY)
                .where(subQuery.exists())
                .where(TQLTables.TEST_CASE_SUB_QUERY.key().eq(TQLTables.TEST_CASE.key()));
        // IN keeps a case when at least one of its runs contains at least one of the listed
        // options.
        if (operator.isIn()) {
            return query.where(sq.exists());
        } else if (operator.isNotIn()) {
            // With NOT IN, a case matches when none of its runs contains any listed option, and
            // that includes cases with no stored value.
            return query.where(sq.notExists());
        }

        return query;
    }

    private SQLQuery subQuery(TQLCondition condition) {
        return TestRunCustomFieldUtil.multiChoiceCustomFieldSubQuery(condition, customFieldIds, databaseAccessor);
    }

}
