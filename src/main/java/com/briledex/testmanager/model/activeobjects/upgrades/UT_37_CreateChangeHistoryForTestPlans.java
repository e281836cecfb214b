/*
 * Backfills a CREATE change history entry for every test plan that has none, in the same way the
 * test case task does for cases. Each plan triggers one lookup by its id, the TEST_PLAN source and
 * the CREATE type. Only an empty result leads to a new entry, so repeated runs add no duplicates.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

/**
 * Create missing change histories for test plans
 *
 */
public class UT_37_CreateChangeHistoryForTestPlans implements ActiveObjectsUpgradeTask
{
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_37_CreateChangeHistoryForTestPlans.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("37");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(TestPlanEntity.class);
        // The history table is migrated too, because the task both queries and creates history
        // rows.
        ao.migrate(ChangeHistoryEntity.class);

        for (TestPlanEntity testPlan : ao.find(TestPlanEntity.class)) {
            ChangeHistoryEntity[] changeHistories = ao.find(ChangeHistoryEntity.class,
                    Query.select().where("SOURCE_ID = ? AND SOURCE = ? AND TYPE = ?",
                            testPlan.getID(), ChangeHistoryEntity.HistorySource.TEST_PLAN,
                            ChangeHistoryEntity.HistoryType.CREATE));
            if (changeHistories.length <= 0) {
                ChangeHistoryEntity changeHistory = ao.create(ChangeHistoryEntity.class);
                changeHistory.setSource(ChangeHistoryEntity.HistorySource.TEST_PLAN);
                changeHistory.setSourceId(testPlan.getID());
                changeHistory.setType(ChangeHistoryEntity.HistoryType.CREATE);
                // Date and user are taken from the plan's own creation fields. A plan with, say,
                // three histories of other types but no CREATE one still gets an entry.
                changeHistory.setHistoryDate(testPlan.getCreatedOn());
                changeHistory.setUserKey(testPlan.getCreatedBy());
                changeHistory.save();
            }
        }

        ao.flushAll();
        log.end();
    }

}
