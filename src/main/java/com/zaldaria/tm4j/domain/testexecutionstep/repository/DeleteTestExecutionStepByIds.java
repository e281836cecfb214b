/*
 * Deletes TEST_SCRIPT_RESULT rows by their own id. run wraps one delete statement, filtered with
 * an IN on the id list it receives, in a DatabaseAccessor.run call. It then passes that function
 * together with the full id list to QueryUtils.deleteUsingPartitionFunction, which drives the
 * calls.
 */
package com.zaldaria.tm4j.domain.testexecutionstep.repository;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.List;
import java.util.function.Function;

public class DeleteTestExecutionStepByIds {

    protected static void run(final DatabaseAccessor databaseAccessor, final List<Integer> testExecutionStepIds) {
        Function<List<Integer>, Long> deleteFunction =
                partitionedTestExecutionStepIds -> databaseAccessor.run(
                        connection -> connection
                                .delete(TQLTables.TEST_SCRIPT_RESULT)
                                .where(TQLTables.TEST_SCRIPT_RESULT.id().in(partitionedTestExecutionStepIds))
                                .execute());
        QueryUtils.deleteUsingPartitionFunction(deleteFunction, testExecutionStepIds);
    }

}
