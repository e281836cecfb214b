/*
 * Upgrade task for model version 15 that migrates the issue link, test run, test result, test case
 * and option value schemas, then has TestRunRules recompute the unnormalized fields of every
 * stored test run.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.TestRunRules;

public class UT_15_TestRunIssueCount implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
            UT_15_TestRunIssueCount.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("15");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        // All five schemas are brought current before TestRunRules is built, so no run is
        // recomputed against an old table layout.
        ao.migrate(IssueLinkEntity.class);
        ao.migrate(TestRunEntity.class);
        ao.migrate(TestResultEntity.class);
        ao.migrate(TestCaseEntity.class);
        ao.migrate(OptionValueEntity.class);

        TestRunRules testRunRules = new TestRunRules(ao);

        TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class);
        log.debug("updating " + testRunEntities.length + " test runs...");
        for (TestRunEntity testRunEntity : testRunEntities) {
            // Each run is passed with true as the second argument, as in the version 12 task; an
            // empty run table leaves the loop idle.
            testRunRules.updateUnnormalizedFields(testRunEntity, true);
        }

        ao.flushAll();
        log.end();
    }
}
