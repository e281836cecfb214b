/*
 * Filters test cases by folder id. EQ is treated like IN, with the value read as a list, and NOT
 * IN excludes the listed folders.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.List;

/**
 * Test case folder field
 */
public class WhereTestCaseFolder implements TQLWhereClause {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {

        TQLOperator operator = condition.getOperator();
        List<Integer> folderIds = condition.getValue().getList();

        if (operator.isIn() || operator.isEq()) {

            query = query.where(TQLTables.TEST_CASE.folderId().in(folderIds));

        } else if (operator.isNotIn()) {

            // This is plain NOT IN, so by SQL rules test cases whose folder id is null are not
            // kept either.
            query = query.where(TQLTables.TEST_CASE.folderId().notIn(folderIds));

        }

        return query;

    }

}
