/*
 * Recomputes the stored average execution time for each given test case. It reads the non-null
 * execution times of that case's Pass and Fail results, rounds their mean, and writes it back, all
 * on one connection.
 */
package com.zaldaria.tm4j.domain.testcase.repository;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.querydsl.sql.SQLQuery;

import java.util.List;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT_STATUS;
import static java.util.Arrays.asList;

public class UpdateTestCaseAverageTime {

    /**
     * Each id gets its own select and then its own update, in list order. The lambda returns null
     * because no result is needed.
     */
    protected static void run(DatabaseAccessor databaseAccessor, List<Integer> testCaseIds) {
        databaseAccessor.run(databaseConnection -> {
            testCaseIds.stream().forEach(testCaseId -> {
                databaseConnection
                        .update(TEST_CASE)
                        .set(TEST_CASE.average(), calculateAverageTime(databaseConnection, testCaseId))
                        .where(TEST_CASE.id().eq(testCaseId))
                        .execute();
            });
            return null;
        });
    }

    /**
     * averagingLong gives 0.0 when there are no times, so such a case is stored as 0. For example,
     * 1000 and 1001 average to 1000.5, which Math.round makes 1001.
     */
    private static Long calculateAverageTime(DatabaseConnection databaseConnection, int testCaseId) {
        return Math.round(fetchExecutionTimesForTestCase(databaseConnection, testCaseId)
                .stream().collect(Collectors.averagingLong(Long::longValue)));
    }

    /**
     * Results in any status other than Pass or Fail, and results without an execution time, do not
     * count toward the average.
     */
    private static List<Long> fetchExecutionTimesForTestCase(DatabaseConnection databaseConnection, Integer testCaseId) {
        return ((SQLQuery<Long>) databaseConnection.select(TEST_RESULT.executionTime()))
                .where(TEST_RESULT.executionTime().isNotNull())
                .where(TEST_RESULT_STATUS.name().in(asList("Pass", "Fail")))
                .where(TEST_RESULT.testCaseId().eq(testCaseId))
                .from(TEST_RESULT)
                .join(TEST_RESULT_STATUS)
                .on(TEST_RESULT.statusId().eq(TEST_RESULT_STATUS.id()))
                .fetch();
    }
}
