/*
 * Upgrade task for model version 13 whose upgrade step migrates nothing and changes no data; it
 * only writes the start and end log entries.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

public class UT_13_TestRunEnvironment implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
            UT_13_TestRunEnvironment.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("13");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        // No ActiveObjects call is made, so the passed-in instance goes unused.
        log.start();

        log.end();
    }
}
