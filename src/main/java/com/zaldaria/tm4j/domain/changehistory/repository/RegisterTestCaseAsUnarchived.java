/*
 * Inserts one change-history row marking a test case as unarchived and returns the
 * database-generated id of that row, running the insert through the DatabaseAccessor's connection
 * callback.
 */
package com.zaldaria.tm4j.domain.changehistory.repository;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;

import java.util.Date;

public class RegisterTestCaseAsUnarchived {

    public static Integer run(DatabaseAccessor databaseAccessor, Integer testCaseId, String userKey, Date timestamp) {
        // The test case id goes in as sourceId, and source and type hold the toString of the
        // TEST_CASE and UNARCHIVE constants; executeWithKey returns the new id column, which is
        // cast to Integer.
        return databaseAccessor.run(databaseConnection -> (Integer) databaseConnection
                .insert(TQLTables.CHANGE_HISTORY)
                .columns(
                        TQLTables.CHANGE_HISTORY.sourceId(),
                        TQLTables.CHANGE_HISTORY.source(),
                        TQLTables.CHANGE_HISTORY.userKey(),
                        TQLTables.CHANGE_HISTORY.type(),
                        TQLTables.CHANGE_HISTORY.historyDate()
                )
                .values(
                        testCaseId,
                        ChangeHistoryEntity.HistorySource.TEST_CASE.toString(),
                        userKey,
                        ChangeHistoryEntity.HistoryType.UNARCHIVE.toString(),
                        timestamp
                ).executeWithKey(TQLTables.CHANGE_HISTORY.id())
        );
    }

}
