/*
 * Sets the last-result flag to true on every stored test result, with no filter and no check of
 * its current value. With no results the loop does nothing, and only the flush and logging run.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

/**
 * Set the flag isLastTestResult on all existing results
 *
 */
public class UT_32_SetLastTestResult implements ActiveObjectsUpgradeTask
{
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_32_SetLastTestResult.class);

    @Override
    public ModelVersion getModelVersion() {
        // Version 32 places this task directly after the version 31 task in the ActiveObjects
        // upgrade order.
        return ModelVersion.valueOf("32");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        // Only the result table is migrated, since that is the sole entity this task reads or
        // writes.
        ao.migrate(TestResultEntity.class);

        for (TestResultEntity testResult : ao.find(TestResultEntity.class)) {
            testResult.setLastTestResult(true);
            testResult.save();
        }

        ao.flushAll();
        log.end();
    }

}
