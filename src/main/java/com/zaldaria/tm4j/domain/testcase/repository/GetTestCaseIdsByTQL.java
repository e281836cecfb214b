/*
 * Returns one page of test case ids that match a TQL string, limited to archived-state and
 * latest-version rows. The TQL runner joins each test case to its last test result, turns the TQL
 * into a where clause, adds the conditions, pages the rows and projects only ids.
 */
package com.zaldaria.tm4j.domain.testcase.repository;

import com.zaldaria.tm4j.domain.common.dto.TestCaseProjectionDTO;
import com.zaldaria.tm4j.domain.testcase.repository.shared.GetArchivedCondition;
import com.zaldaria.tm4j.domain.testcase.repository.shared.GetLatestVersionCondition;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCaseWithLastTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.core.types.dsl.BooleanExpression;

import java.util.List;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;

public class GetTestCaseIdsByTQL {

    /**
     * startAt may be null and is then treated as 0. maxResults must be non-null, since intValue is
     * called on it. For example, startAt 50 and maxResults 25 give the 51st to 75th matching ids.
     */
    public static List<Integer> run(TQLQueryRunner tqlQueryRunner, String tql, Long startAt, Long maxResults, Boolean archived) {
        BooleanExpression archivedCondition = GetArchivedCondition.get(archived);
        BooleanExpression latestVersionCondition = GetLatestVersionCondition.get();

        QBean<TestCaseProjectionDTO> projection = Projections.bean(TestCaseProjectionDTO.class,
                TEST_CASE.id().as("id")
        );

        // Ascending id is passed as the default ordering, so pages taken without an explicit TQL
        // order line up and do not overlap.
        List<TestCaseProjectionDTO> testCases = tqlQueryRunner
                .select(projection)
                .from(TEST_CASE)
                .join(new TQLJoinBuilderForTestCaseWithLastTestResult())
                .with(new TQLWhereClauseFactoryForTestCase())
                .where(tql)
                .addCondition(archivedCondition)
                .addCondition(latestVersionCondition)
                .offset(startAt == null ? 0 : startAt.intValue())
                .limit(maxResults.intValue())
                .defaultOrderBy(TEST_CASE.id().asc())
                .execute();
        return testCases.stream().map(TestCaseProjectionDTO::getId).collect(Collectors.toList());
    }
}
