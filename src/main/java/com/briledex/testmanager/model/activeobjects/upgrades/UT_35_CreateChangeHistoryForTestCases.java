/*
 * Backfills a CREATE change history entry for every test case that lacks one. For each test case,
 * it queries histories matching the case's id, the TEST_CASE source and the CREATE type. Only when
 * that finds nothing does it build an entry from the case's creation date and creator. Because
 * cases already holding such an entry are skipped, running the task again adds no duplicates.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

/**
 * Create missing change histories for test cases
 *
 */
public class UT_35_CreateChangeHistoryForTestCases implements ActiveObjectsUpgradeTask
{
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_35_CreateChangeHistoryForTestCases.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("35");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(TestCaseEntity.class);
        ao.migrate(ChangeHistoryEntity.class);

        for (TestCaseEntity testCase : ao.find(TestCaseEntity.class)) {
            ChangeHistoryEntity[] changeHistories = ao.find(ChangeHistoryEntity.class,
                    Query.select().where("SOURCE_ID = ? AND SOURCE = ? AND TYPE = ?",
                            testCase.getID(), ChangeHistoryEntity.HistorySource.TEST_CASE,
                            ChangeHistoryEntity.HistoryType.CREATE));
            // Zero matches is the only case that creates an entry; one or several matches leave
            // the case untouched.
            if (changeHistories.length <= 0) {
                ChangeHistoryEntity changeHistory = ao.create(ChangeHistoryEntity.class);
                changeHistory.setSource(ChangeHistoryEntity.HistorySource.TEST_CASE);
                changeHistory.setSourceId(testCase.getID());
                changeHistory.setType(ChangeHistoryEntity.HistoryType.CREATE);
                // The history's date and user come from the case itself, so the entry records when
                // and by whom the case was created, not when the upgrade ran.
                changeHistory.setHistoryDate(testCase.getCreatedOn());
                changeHistory.setUserKey(testCase.getCreatedBy());
                changeHistory.save();
            }
        }

        ao.flushAll();
        log.end();
    }

}
