/*
 * Deletes test execution rows from the TEST_RESULT table by id. It gives
 * deleteUsingPartitionFunction a lambda that runs one delete for each id list it receives.
 */
package com.zaldaria.tm4j.domain.testexecution.repository;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.briledex.testmanager.service.utils.QueryUtils.deleteUsingPartitionFunction;

public class DeleteTestExecutionByIds {

    /**
     * Protected, so it is reachable from this package, as TestExecutionRepository uses it, or from
     * subclasses.
     */
    protected static void run(DatabaseAccessor databaseAccessor, List<Integer> testExecutionIds) {

        deleteUsingPartitionFunction(
                partitionedTestExecutionIds -> databaseAccessor.run(connection -> connection
                        .delete(TEST_RESULT)
                        .where(TEST_RESULT.id().in(partitionedTestExecutionIds))
                        .execute()), testExecutionIds);
    }
}
