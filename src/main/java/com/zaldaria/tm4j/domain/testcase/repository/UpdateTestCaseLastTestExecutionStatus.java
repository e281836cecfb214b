/*
 * Sets each given test case's last test result status id with a single batched update. The status
 * is the one on its newest test result, by highest result id. When the case has no results, the
 * status is its project's Not Executed status from the test result status group.
 */
package com.zaldaria.tm4j.domain.testcase.repository;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT_STATUS;

public class UpdateTestCaseLastTestExecutionStatus {

    public static void run(DatabaseAccessor databaseAccessor, List<Integer> testCaseIds) {
        // With an empty list no batch entries would exist, so nothing is run.
        if (testCaseIds.isEmpty()) {
            return;
        }

        databaseAccessor.run(databaseConnection -> {
            // One update clause collects a batch entry per id, and all entries are sent by a
            // single execute call.
            SQLUpdateClause update = databaseConnection.update(TEST_CASE);

            // The where clause matches on the key of the given id rather than the id itself, so
            // every row sharing that key gets the same status.
            testCaseIds.stream().forEach(testCaseId -> update
                    .set(TEST_CASE.lastTestResultStatusId(), findLastExecutionOrDefaultStatusId(databaseConnection, testCaseId))
                    .where(TEST_CASE.key().eq(SQLExpressions.select(TEST_CASE.key()).from(TEST_CASE).where(TEST_CASE.id().eq(testCaseId))))
                    .addBatch());

            return update.execute();
        });
    }

    /**
     * For example, results 10 with status 3 and 12 with status 4 give status 4. If there are no
     * results and no matching Not Executed status, get(0) on the empty list throws.
     */
    private static Integer findLastExecutionOrDefaultStatusId(DatabaseConnection databaseConnection, Integer testCaseId) {
        List<Integer> lastTestExecutionStatusId = findLastExecutionStatusId(databaseConnection, testCaseId);
        if (lastTestExecutionStatusId.isEmpty()) {
            return findDefaultStatusId(databaseConnection, testCaseId).get(0);
        } else {
            return lastTestExecutionStatusId.get(0);
        }
    }

    /**
     * Descending result id with limit 1 picks the newest result, and the list is empty when the
     * case has none.
     */
    private static List<Integer> findLastExecutionStatusId(DatabaseConnection databaseConnection, Integer testCaseId) {
        return ((SQLQuery<Integer>) databaseConnection
                .select(TEST_RESULT_STATUS.id())
                .from(TEST_RESULT_STATUS)
                .join(TEST_RESULT).on(TEST_RESULT_STATUS.id().eq(TEST_RESULT.statusId()))
                .where(TEST_RESULT.testCaseId().eq(testCaseId))
                .orderBy(TEST_RESULT.id().desc())
                .limit(1))
                .fetch();
    }

    /**
     * The join on project id limits the search to statuses of the test case's own project.
     */
    private static List<Integer> findDefaultStatusId(DatabaseConnection databaseConnection, Integer testCaseId) {
        return ((SQLQuery<Integer>) databaseConnection
                .select(TEST_RESULT_STATUS.id())
                .from(TEST_RESULT_STATUS)
                .join(TEST_CASE).on(TEST_RESULT_STATUS.projectId().eq(TEST_CASE.projectId()))
                .where(TEST_CASE.id().eq(testCaseId))
                .where(TEST_RESULT_STATUS.name().eq("Not Executed"))
                .where(TEST_RESULT_STATUS.group().eq(OptionValueEntity.Group.TEST_RESULT_STATUS.toString()))
                .limit(1))
                .fetch();
    }
}
