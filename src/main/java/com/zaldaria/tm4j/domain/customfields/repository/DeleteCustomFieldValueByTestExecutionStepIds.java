/*
 * Deletes every custom field value whose testScriptResultId is among the given test execution step
 * ids, handing the list to QueryUtils.deleteUsingPartitionFunction, which calls the lambda with
 * each partition.
 */
package com.zaldaria.tm4j.domain.customfields.repository;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.List;

public class DeleteCustomFieldValueByTestExecutionStepIds {

    /**
     * Each partition gets its own databaseAccessor.run call, which deletes the rows whose
     * testScriptResultId is in that partition.
     */
    protected static void run(DatabaseAccessor databaseAccessor, List<Integer> testExecutionStepIds) {
        // The ids are deleted partition by partition
        QueryUtils.deleteUsingPartitionFunction(partitionedTestExecutionStepIds ->
                databaseAccessor.run(connection ->
                        connection.delete(TQLTables.CUSTOM_FIELD_VALUE)
                                .where(TQLTables.CUSTOM_FIELD_VALUE.testScriptResultId().in(partitionedTestExecutionStepIds))
                                .execute()
                ), testExecutionStepIds);
    }
}
