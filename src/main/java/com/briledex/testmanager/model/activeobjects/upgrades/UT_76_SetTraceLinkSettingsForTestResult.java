/*
 * Upgrade step for model version 76 that sets three result-related options to false on every trace
 * link settings row. These are adding a test case, test run or test plan to an issue. Each row is
 * saved on its own, and the entity cache is flushed at the end.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TraceLinkSettingsEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

/**
 * Upgrade task to set default values for trace links setting fields for test results.
 */
public class UT_76_SetTraceLinkSettingsForTestResult implements ActiveObjectsUpgradeTask {
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_76_SetTraceLinkSettingsForTestResult.class);
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("76");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        // The migrate call must come before the writes, so that the three new columns exist.
        ao.migrate(TraceLinkSettingsEntity.class);
        // Every settings row is loaded at once, and each gets all three flags set to false.
        TraceLinkSettingsEntity[] traceLinkSettingsEntities = ao.find(TraceLinkSettingsEntity.class);

        for (TraceLinkSettingsEntity traceLinkSettingsEntity : traceLinkSettingsEntities) {
            traceLinkSettingsEntity.setResultAddTestCaseToIssue(false);
            traceLinkSettingsEntity.setResultAddTestRunToIssue(false);
            traceLinkSettingsEntity.setResultAddTestPlanToIssue(false);
            traceLinkSettingsEntity.save();
        }

        ao.flushAll();
        log.end();
    }
}
