/*
 * Clears the archived flag on the given test cases within one DatabaseAccessor run. The id list
 * goes to QueryUtils as a function of an id partition, and each partition becomes one SQL update
 * whose row count is returned.
 */
package com.zaldaria.tm4j.domain.testcase.repository;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.List;
import java.util.function.Function;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;

public class UnarchiveInBulk {

    public static Long run(DatabaseAccessor databaseAccessor, List<Integer> testCaseIds) {
        return databaseAccessor.run(databaseConnection -> unarchiveInBulk(databaseConnection, testCaseIds));
    }

    /**
     * All partitions share the same connection that the outer run opened.
     */
    private static Long unarchiveInBulk(DatabaseConnection databaseConnection, List<Integer> testCaseIds) {
        return QueryUtils.updateUsingPartitionFunction(unarchiveInBulkFunction(databaseConnection), testCaseIds);
    }

    /**
     * Each call updates only the rows whose id is in the given partition and returns how many rows
     * it changed.
     */
    private static Function<List<?>, Long> unarchiveInBulkFunction(DatabaseConnection databaseConnection) {
        return testCaseIdsPartition -> databaseConnection.update(TEST_CASE)
                .set(TEST_CASE.archived(), false)
                .where(TEST_CASE.id().in(testCaseIdsPartition))
                .execute();
    }

}
