/*
 * Upgrade task for model version 11 that migrates the TestPlanEntity schema, then marks every
 * existing test plan as not archived, saving each one so older rows get an explicit false.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

public class UT_11_TestPlanArchived implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
            UT_11_TestPlanArchived.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("11");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(TestPlanEntity.class);

        // The array holds TestPlanEntity rows, not test cases; an empty table leaves the loop with
        // nothing to do.
        TestPlanEntity[] testCaseEntities = ao.find(TestPlanEntity.class);
        log.debug("updating " + testCaseEntities.length + " test cases...");
        for (TestPlanEntity testPlanEntity : testCaseEntities) {
            testPlanEntity.setArchived(false);
            testPlanEntity.save();
        }

        // Flushes the cache once, after every plan is saved.
        ao.flushAll();
        log.end();
    }
}
