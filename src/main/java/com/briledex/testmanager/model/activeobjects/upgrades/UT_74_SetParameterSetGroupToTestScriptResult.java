/*
 * Upgrade step for model version 74 whose only action is to migrate the test script result table,
 * so that the schema matches the entity. It then flushes the entity cache. No row is read or
 * written here.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

/**
 * Upgrade task to set parameterized groups for existing test script results using ao.migrate()
 */
public class UT_74_SetParameterSetGroupToTestScriptResult implements ActiveObjectsUpgradeTask {
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_74_SetParameterSetGroupToTestScriptResult.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("74");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();
        // Any new column comes from this migrate call alone; the upgrade sets no values itself.
        ao.migrate(TestScriptResultEntity.class);
        ao.flushAll();
        log.end();
    }
}
