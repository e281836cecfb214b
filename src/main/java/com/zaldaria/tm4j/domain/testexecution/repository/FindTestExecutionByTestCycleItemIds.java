/*
 * Finds the test executions whose TEST_RESULT.testRunItemId is one of the given test cycle item
 * ids. It returns them as TestExecutionProjectionDTO beans that hold only the id.
 */
package com.zaldaria.tm4j.domain.testexecution.repository;

import com.zaldaria.tm4j.domain.common.dto.TestExecutionProjectionDTO;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.briledex.testmanager.service.utils.QueryUtils.findUsingPartitionFunction;
import static com.querydsl.core.types.Projections.bean;

public class FindTestExecutionByTestCycleItemIds {
    public static List<TestExecutionProjectionDTO> run(DatabaseAccessor databaseAccessor, List<Integer> testCycleItemIds) {

        // The query selects no other columns, so other DTO properties such as lastTestResult or
        // testCase are not filled from it.
        return findUsingPartitionFunction(partitionedTestCycleItemIds -> databaseAccessor
                .run(connection -> connection
                        .select(bean(TestExecutionProjectionDTO.class, TEST_RESULT.id().as("id")))
                        .from(TEST_RESULT)
                        .where(TEST_RESULT.testRunItemId().in(partitionedTestCycleItemIds))
                        .fetch()), testCycleItemIds);
    }
}
