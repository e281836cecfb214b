/*
 * Finds the test run status named Done for one project, within the TEST_RUN_STATUS option group.
 */
package com.briledex.testmanager.dao;

import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.querydsl.core.Tuple;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN_STATUS;

@Component
public class TestRunStatusDAO {

    /**
     * Compared exactly against the status name column, so a project whose status has a different
     * name gets no match.
     */
    public static final String DONE = "Done";
    private DatabaseAccessor databaseAccessor;

    @Autowired
    public TestRunStatusDAO(final DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * Returns a tuple of id and name for the first matching row, or null when the project has no
     * such status. fetchFirst reads at most one row.
     */
    public Tuple getDefaultDoneStatus(final Long projectId) {
        return databaseAccessor.run(connection -> connection.select(
                TEST_RUN_STATUS.id(),
                TEST_RUN_STATUS.name())
                .from(TEST_RUN_STATUS)
                .where(TEST_RUN_STATUS.group().eq(TQLConstants.OptionValueGroup.TEST_RUN_STATUS.toString()))
                .where(TEST_RUN_STATUS.name().eq(DONE))
                .where(TEST_RUN_STATUS.projectId().eq(projectId))
                .fetchFirst());
    }
}
