/*
 * Counts the test cases that match a TQL string, using the same join, where-clause factory and
 * archived and latest-version conditions as GetTestCaseIdsByTQL but without paging. The count
 * therefore gives the total behind those id pages.
 */
package com.zaldaria.tm4j.domain.testcase.repository;

import com.zaldaria.tm4j.domain.testcase.repository.shared.GetArchivedCondition;
import com.zaldaria.tm4j.domain.testcase.repository.shared.GetLatestVersionCondition;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCaseWithLastTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.querydsl.core.types.dsl.BooleanExpression;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;

public class GetTestCaseCountByTQL {

    public static Long run(TQLQueryRunner tqlQueryRunner, String tql, Boolean archived) {
        // Both conditions are added to the parsed TQL, so a count that leaves either one out would
        // disagree with the id query.
        BooleanExpression archivedCondition = GetArchivedCondition.get(archived);
        BooleanExpression latestVersionCondition = GetLatestVersionCondition.get();

        return tqlQueryRunner
                .select(TEST_CASE.id().count())
                .from(TEST_CASE)
                .join(new TQLJoinBuilderForTestCaseWithLastTestResult())
                .with(new TQLWhereClauseFactoryForTestCase())
                .where(tql)
                .addCondition(archivedCondition)
                .addCondition(latestVersionCondition)
                .executeCount();
    }
}
