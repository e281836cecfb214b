/*
 * Puts every existing option value into the TEST_RESULT_STATUS group. The option table is migrated
 * first so that the group column exists.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

public class UT_2_OptionValueGroupName implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_2_OptionValueGroupName.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(OptionValueEntity.class);
        OptionValueEntity[] optionValueEntities = ao.find(OptionValueEntity.class);
        for (OptionValueEntity optionValueEntity : optionValueEntities) {
            // No row is filtered: at this model version every stored option is treated as a test
            // result status, and any group it already held is overwritten.
            optionValueEntity.setGroup(OptionValueEntity.Group.TEST_RESULT_STATUS);
            optionValueEntity.save();
        }

        ao.flushAll();
        log.end();
    }

}
