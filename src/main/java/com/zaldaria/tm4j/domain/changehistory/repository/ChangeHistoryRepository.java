/*
 * Lets callers insert an unarchive change-history row without building the query themselves; each
 * call hands the injected DatabaseAccessor to RegisterTestCaseAsUnarchived.
 */
package com.zaldaria.tm4j.domain.changehistory.repository;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ChangeHistoryRepository {

    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public ChangeHistoryRepository(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * Returns the database-generated id of the inserted row.
     */
    public Integer registerTestCaseAsUnarchived(Integer testCaseId, String userKey, Date timestamp) {
        return RegisterTestCaseAsUnarchived.run(databaseAccessor, testCaseId, userKey, timestamp);
    }
}
