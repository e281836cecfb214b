/*
 * Filters test-plan queries by the folders of the test plans. append reads the operator and folder
 * id list and picks one of two paths. If testPlanIsPresentOnJoinStatement reports the test plan
 * table as joined, TEST_PLAN.folderId is compared in place. Otherwise the ids narrow
 * testPlanSubQuery, which is correlated to the outer test result's test run and wrapped in EXISTS
 * or NOT EXISTS.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.querydsl.core.support.QueryBase;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import static com.zaldaria.tm4j.tql.join.TQLJoinUtils.testPlanIsPresentOnJoinStatement;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

public class WhereTestPlanFolder extends WhereTestPlan {

    @Override
    public QueryBase append(TQLCondition condition, QueryBase query) {
        TQLOperator operator = condition.getOperator();
        List<Integer> folderIds = condition.getValue().getList();

        if(testPlanIsPresentOnJoinStatement(query)){
            return filterForTestPlanOnJoinStatement(query, operator, folderIds);
        }

        return filterForTestResultsTable(query, operator, folderIds);
    }

    private QueryBase filterForTestPlanOnJoinStatement(QueryBase query, TQLOperator operator, List<Integer> folderIds) {
        if(operator.isIn() || operator.isEq()){
            // The folder list becomes a plain IN, e.g. [3, 7] gives folderId IN (3, 7); EQ takes
            // the same branch.
            query = query.where(TEST_PLAN.folderId().in(folderIds));
        }else if(operator.isNotIn()){
            // By SQL rules a plan whose folderId is NULL passes neither IN nor NOT IN.
            query = query.where(TEST_PLAN.folderId().notIn(folderIds));
        }
        return query;
    }

    private QueryBase filterForTestResultsTable(QueryBase query, TQLOperator operator, List<Integer> folderIds) {

        SQLQuery<String> subQuery = subQuery(folderIds);

        // EQ is treated like IN here too.
        if(operator.isIn() || operator.isEq()){
            query = query.where(subQuery.exists());
        }else if(operator.isNotIn()){
            // NOT EXISTS also keeps results whose test run has no trace link to any plan.
            query = query.where(subQuery.notExists());
        }

        return query;
    }

    // AUX methods
    private SQLQuery<String> subQuery(List<Integer> folderIds) {
        // Keeps only the linked plans inside the given folders; operators other than IN, EQ and
        // NOT IN add no filter.
        return testPlanSubQuery()
            .where(TEST_PLAN.folderId().in(folderIds));
    }

}
