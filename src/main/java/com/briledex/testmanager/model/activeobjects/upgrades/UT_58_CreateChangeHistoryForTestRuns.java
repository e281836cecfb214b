/*
 * Writes one CREATE change history entry with source TEST_RUN for each existing test run, copying
 * the run's ID, creation time and creator into it. Runs are streamed with only the three columns
 * that the callback reads, and each row inserts and saves its own history entry.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

/**
 * Create Change History for test runs
 */
public class UT_58_CreateChangeHistoryForTestRuns implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_58_CreateChangeHistoryForTestRuns.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("58");
    }

    @Override
    public void upgrade(final ModelVersion modelVersion, final ActiveObjects ao) {
        log.start();

        ao.migrate(TestRunEntity.class);
        ao.migrate(ChangeHistoryEntity.class);

        // Only ID, CREATED_ON and CREATED_BY are selected, and the callback reads only those three
        // values.
        ao.stream(TestRunEntity.class, Query.select("ID,CREATED_ON,CREATED_BY"), new EntityStreamCallback<TestRunEntity, Integer>() {
            @Override
            public void onRowRead(TestRunEntity testRun) {
                // An empty DBParam array creates the row with no initial values. Every field is
                // then set and saved inside the callback, giving one insert per streamed run.
                ChangeHistoryEntity changeHistory = ao.create(ChangeHistoryEntity.class, new DBParam[0]);
                changeHistory.setSource(ChangeHistoryEntity.HistorySource.TEST_RUN);
                changeHistory.setSourceId(testRun.getID());
                changeHistory.setType(ChangeHistoryEntity.HistoryType.CREATE);
                changeHistory.setHistoryDate(testRun.getCreatedOn());
                changeHistory.setUserKey(testRun.getCreatedBy());
                changeHistory.save();
            }
        });

        // The flush is skipped when the table holds no runs, since the stream created nothing in
        // that case.
        if (ao.count(TestRunEntity.class) > 0) {
            ao.flushAll();
        }

        log.end();
    }

}
