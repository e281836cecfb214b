/*
 * Gives the four standard test result status options a fixed index: In Progress 1, Pass 2, Fail 3
 * and Blocked 4. All four lookups by name within the TEST_RESULT_STATUS group run before any
 * update. Each lookup may return several rows, and all of them get the same index. Options with
 * any other name keep whatever index they had. The option table is migrated first so the index
 * column exists.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.OptionValueUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import java.util.List;

/**
 * Associate an index to the options of the Test Result Status group.
 */
public class UT_29_TestResultStatusIndex implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_29_TestResultStatusIndex.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("29");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(OptionValueEntity.class);

        List<OptionValueEntity> inProgressOptionValues = OptionValueUtil.getOptionValues(ao, "In Progress", OptionValueEntity.Group.TEST_RESULT_STATUS);
        List<OptionValueEntity> passOptionValues = OptionValueUtil.getOptionValues(ao, "Pass", OptionValueEntity.Group.TEST_RESULT_STATUS);
        List<OptionValueEntity> failOptionValues = OptionValueUtil.getOptionValues(ao, "Fail", OptionValueEntity.Group.TEST_RESULT_STATUS);
        List<OptionValueEntity> blockedOptionValues = OptionValueUtil.getOptionValues(ao, "Blocked", OptionValueEntity.Group.TEST_RESULT_STATUS);

        // Each list is written in its own loop with one save per row. An empty list, from a name
        // that matches nothing, just skips that index.
        for (OptionValueEntity optionValueEntity : inProgressOptionValues) {
            optionValueEntity.setIndex(1);
            optionValueEntity.save();
        }

        for (OptionValueEntity optionValueEntity : passOptionValues) {
            optionValueEntity.setIndex(2);
            optionValueEntity.save();
        }
        for (OptionValueEntity optionValueEntity : failOptionValues) {
            optionValueEntity.setIndex(3);
            optionValueEntity.save();
        }

        for (OptionValueEntity optionValueEntity : blockedOptionValues) {
            optionValueEntity.setIndex(4);
            optionValueEntity.save();
        }

        ao.flushAll();
        log.end();
    }

}
