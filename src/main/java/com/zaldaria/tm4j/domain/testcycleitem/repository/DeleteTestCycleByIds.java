/*
 * Deletes test cycle item rows from the TEST_RUN_ITEM table by their ids, handing the id list to
 * deleteUsingPartitionFunction along with a lambda that runs one delete statement for each id list
 * it receives.
 */
package com.zaldaria.tm4j.domain.testcycleitem.repository;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN_ITEM;
import static com.briledex.testmanager.service.utils.QueryUtils.deleteUsingPartitionFunction;

public class DeleteTestCycleByIds {
    public static void run(DatabaseAccessor databaseAccessor, List<Integer> testCycleItemIds) {

        deleteUsingPartitionFunction(partitionedTestCycleItemIds -> databaseAccessor.run(connection -> connection
                .delete(TEST_RUN_ITEM)
                .where(TEST_RUN_ITEM.id().in(partitionedTestCycleItemIds))
                .execute()), testCycleItemIds);
    }
}
