/*
 * Upgrade task for model version 17 that migrates the option value schema, then sets the archived
 * flag to false on every option value of every group and saves each one.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

public class UT_17_OptionValuesArchived implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
            UT_17_OptionValuesArchived.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("17");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(OptionValueEntity.class);

        // No group filter is applied, so priorities, statuses and environments alike are loaded
        // here.
        OptionValueEntity[] optionValueEntities = ao.find(OptionValueEntity.class);
        log.debug("updating " + optionValueEntities.length + " option values...");
        for (OptionValueEntity optionValueEntity : optionValueEntities) {
            optionValueEntity.setIsArchived(false);
            optionValueEntity.save();
        }

        // A single flush after the loop pushes all saved values out of the cache.
        ao.flushAll();
        log.end();
    }
}
