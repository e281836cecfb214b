/*
 * Upgrade task for model version 16 that migrates the option value schema and gives each test case
 * priority an icon class chosen from its index, saving every priority.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

public class UT_16_PriorityIconClass implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
            UT_16_PriorityIconClass.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("16");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(OptionValueEntity.class);

        // Only values in the TEST_CASE_PRIORITY group are loaded, so option values of other groups
        // keep their icon class unchanged.
        OptionValueEntity[] priorities = ao.find(OptionValueEntity.class,
                Query.select().where("GROUP = ?", OptionValueEntity.Group.TEST_CASE_PRIORITY));
        for (OptionValueEntity priority : priorities) {
            priority.setIconClass(getIconClass(priority));
            priority.save();
        }

        ao.flushAll();
        log.end();
    }

    /**
     * Index 0 maps to ktm-priority-major, index 1 to ktm-priority-minor, and any other index, such
     * as 2 or 7, falls through to ktm-priority-trivial.
     */
    private String getIconClass(OptionValueEntity priority) {
        if (priority.getIndex() == 0) {
            return "ktm-priority-major";
        } else if (priority.getIndex() == 1) {
            return "ktm-priority-minor";
        } else {
            return "ktm-priority-trivial";
        }
    }
}
