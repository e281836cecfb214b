/*
 * Looks up the TEST_RUN_ITEM rows whose testRunId is one of the given test cycle ids and returns
 * each one as a TestCycleItemProjectionDTO that carries only the row id.
 */
package com.zaldaria.tm4j.domain.testcycleitem.repository;

import com.zaldaria.tm4j.domain.common.dto.TestCycleItemProjectionDTO;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN_ITEM;
import static com.briledex.testmanager.service.utils.QueryUtils.findUsingPartitionFunction;
import static com.querydsl.core.types.Projections.bean;

public class FindTestCycleItemByTestCycleIds {
        public static List<TestCycleItemProjectionDTO> run(DatabaseAccessor databaseAccessor, List<Integer> testCycleIds) {
        // Projections.bean fills the DTO through its "id" property, so the alias must match that
        // property name. The list fetched by each query is handed back to
        // findUsingPartitionFunction.
        return findUsingPartitionFunction(partitionedTestCycleIds -> databaseAccessor
                .run(connection -> connection
                        .select(bean(TestCycleItemProjectionDTO.class,
                                TEST_RUN_ITEM.id().as("id")))
                        .from(TEST_RUN_ITEM)
                        .where(TEST_RUN_ITEM.testRunId().in(partitionedTestCycleIds))
                        .fetch()), testCycleIds);
    }

}
