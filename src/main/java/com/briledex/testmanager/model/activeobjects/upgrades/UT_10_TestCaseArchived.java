/*
 * Upgrade task for model version 10 that migrates the TestCaseEntity schema, then sets the
 * archived flag of every existing test case to false and saves it, so rows stored before the flag
 * existed hold an explicit false.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

public class UT_10_TestCaseArchived implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
            UT_10_TestCaseArchived.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("10");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        // Migration comes first so the archived column exists before any setter writes to it.
        ao.migrate(TestCaseEntity.class);

        TestCaseEntity[] testCaseEntities = ao.find(TestCaseEntity.class);
        log.debug("updating " + testCaseEntities.length + " test cases...");
        for (TestCaseEntity testCaseEntity : testCaseEntities) {
            testCaseEntity.setArchived(false);
            testCaseEntity.save();
        }

        // Flushes the ActiveObjects cache after all saves so later readers see the new values.
        ao.flushAll();
        log.end();
    }
}
