/*
 * Looks up the ids of TEST_SCRIPT_RESULT rows whose testResultId is among the given test execution
 * ids. run builds a function that runs one select for each list it receives. It passes that
 * function with the full list to QueryUtils.findUsingPartitionFunction and returns that call's
 * result as is.
 */
package com.zaldaria.tm4j.domain.testexecutionstep.repository;

import com.zaldaria.tm4j.domain.common.dto.TestExecutionStepProjectionDTO;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.querydsl.core.types.Projections;

import java.util.List;
import java.util.function.Function;

public class FindTestExecutionStepByTestExecutionIds {

    protected static List<TestExecutionStepProjectionDTO> run(final DatabaseAccessor databaseAccessor,
                                                              final List<Integer> testExecutionIds) {
        // Projections.bean creates one TestExecutionStepProjectionDTO per row and fills only its
        // id property, matched through the alias "id"; other properties keep their defaults.
        final Function<List<Integer>, List<TestExecutionStepProjectionDTO>> findFunction =
                partitionedTestExecutionIds -> databaseAccessor.run(connection -> (
                        connection
                                .select(Projections.bean(
                                        TestExecutionStepProjectionDTO.class,
                                        TQLTables.TEST_SCRIPT_RESULT.id().as("id")
                                )).from(TQLTables.TEST_SCRIPT_RESULT)).where(
                        TQLTables.TEST_SCRIPT_RESULT.testResultId().in(partitionedTestExecutionIds))
                        .fetch());
        return QueryUtils.findUsingPartitionFunction(findFunction, testExecutionIds);
    }

}
