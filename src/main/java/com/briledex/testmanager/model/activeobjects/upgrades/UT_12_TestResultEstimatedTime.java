/*
 * Upgrade task for model version 12 that migrates the test run, test result and test case schemas,
 * then asks TestRunRules to recompute the unnormalized fields of every stored test run.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.TestRunRules;

public class UT_12_TestResultEstimatedTime implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
            UT_12_TestResultEstimatedTime.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("12");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        // All three migrations finish before TestRunRules is created, so each run is read and
        // updated against the current schemas.
        ao.migrate(TestRunEntity.class);
        ao.migrate(TestResultEntity.class);
        ao.migrate(TestCaseEntity.class);

        TestRunRules testRunRules = new TestRunRules(ao);

        TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class);
        log.debug("updating " + testRunEntities.length + " test runs...");
        for (TestRunEntity testRunEntity : testRunEntities) {
            // Every run gets the same second argument, true; what is recomputed lives in
            // TestRunRules, not in this task.
            testRunRules.updateUnnormalizedFields(testRunEntity, true);
        }

        ao.flushAll();
        log.end();
    }
}
