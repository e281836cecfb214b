/*
 * Changes no data. upgrade only writes the start and end log lines, so the task's only effect is
 * that ActiveObjects records model version 28 once the task has run.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

/**
 * No changes performed.
 */
public class UT_28_ForceProjectTestResultStatus implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_28_ForceProjectTestResultStatus.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("28");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        log.end();
    }

}
