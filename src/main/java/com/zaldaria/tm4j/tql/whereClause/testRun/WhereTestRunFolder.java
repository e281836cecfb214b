/*
 * Restricts test runs by folder id. IN and EQ both use an IN over the condition's list, NOT IN
 * uses NOT IN, and other operators leave the query unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

/**
 * Implementation of WHERE condition for folder Test Run TQL field
 */
public class WhereTestRunFolder implements TQLWhereClause {

    public QueryBase append(TQLCondition condition, QueryBase qb) {
        TQLOperator operator = condition.getOperator();
        List<Integer> folderIds = condition.getValue().getList();
        // EQ shares the IN path, so a single folder value becomes a one-element IN list.
        if (operator.isIn() || operator.isEq()) {
            qb = qb.where(TEST_RUN.folderId().in(folderIds));
        } else if (operator.isNotIn()) {
            qb = qb.where(TEST_RUN.folderId().notIn(folderIds));
        }
        return qb;
    }

}
