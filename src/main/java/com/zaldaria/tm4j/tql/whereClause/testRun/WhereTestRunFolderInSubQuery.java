/*
 * Filters test cases by the folders of the runs their results belong to. The subquery joins
 * results to runs and test cases, keeping runs whose folder id is in the list and test cases whose
 * key equals the outer TEST_CASE key. IN requires such a result to exist, NOT IN requires none,
 * and other operators change nothing.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;
import static com.querydsl.sql.SQLExpressions.select;

/**
 * Implementation of WHERE condition for folder in sub query Test Run TQL field
 */
public class WhereTestRunFolderInSubQuery implements TQLWhereClause {

    public QueryBase append(TQLCondition condition, QueryBase qb) {
        TQLOperator operator = condition.getOperator();
        List<Integer> folderIds = condition.getValue().getList();
        SQLQuery<String> subQuery = (SQLQuery) select(TEST_RESULT.id())
              .from(TEST_RESULT)
              .innerJoin(TEST_RESULT.testRun(), TEST_RUN)
              .innerJoin(TEST_RESULT.testCase(), TEST_CASE_SUB_QUERY)
              .where(TEST_RUN.folderId().in(folderIds))
              .where(TEST_CASE_SUB_QUERY.key().eq(TEST_CASE.key()));

        if (operator.isIn()) {
            return qb.where(subQuery.exists());
        } else if (operator.isNotIn()) {
            // This also matches test cases with no results at all, since no subquery row can exist
            // for them.
            return qb.where(subQuery.notExists());
        }
        return qb;
    }

}
