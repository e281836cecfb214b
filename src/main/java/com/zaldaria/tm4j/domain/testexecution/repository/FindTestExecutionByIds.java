/*
 * Loads test executions by id from TEST_RESULT joined to TEST_CASE. Each row becomes a
 * TestExecutionProjectionDTO holding the id, the lastTestResult value, and nested test case, test
 * cycle and test cycle item beans that each hold only an id.
 */
package com.zaldaria.tm4j.domain.testexecution.repository;

import com.zaldaria.tm4j.domain.common.dto.TestCaseProjectionDTO;
import com.zaldaria.tm4j.domain.common.dto.TestCycleItemProjectionDTO;
import com.zaldaria.tm4j.domain.common.dto.TestCycleProjectionDTO;
import com.zaldaria.tm4j.domain.common.dto.TestExecutionProjectionDTO;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.briledex.testmanager.service.utils.QueryUtils.findUsingPartitionFunction;
import static com.querydsl.core.types.Projections.bean;

public class FindTestExecutionByIds {

    protected static List<TestExecutionProjectionDTO> run(DatabaseAccessor databaseAccessor, List<Integer> testExecutionIds) {

        // The inner join drops any TEST_RESULT row whose testCaseId matches no TEST_CASE id, so
        // that execution is missing from the result even when its id was requested. Nested beans
        // are filled by property name, so every alias must match a property. For example,
        // testCycle gets a TestCycleProjectionDTO whose id is the row's testRunId.
        return findUsingPartitionFunction(partitionedTestExecutionIds -> databaseAccessor
                .run(connection -> connection
                        .select(bean(
                                TestExecutionProjectionDTO.class,
                                TEST_RESULT.id().as("id"),
                                TEST_RESULT.lastTestResult().as("lastTestResult"),
                                bean(TestCaseProjectionDTO.class, TEST_CASE.id().as("id")).as("testCase"),
                                bean(TestCycleProjectionDTO.class, TEST_RESULT.testRunId().as("id")).as("testCycle"),
                                bean(TestCycleItemProjectionDTO.class, TEST_RESULT.testRunItemId().as("id")).as("testCycleItem")))
                        .from(TEST_RESULT)
                        .join(TEST_CASE).on(TEST_RESULT.testCaseId().eq(TEST_CASE.id()))
                        .where(TEST_RESULT.id().in(partitionedTestExecutionIds))
                        .fetch()), testExecutionIds);
    }
}
