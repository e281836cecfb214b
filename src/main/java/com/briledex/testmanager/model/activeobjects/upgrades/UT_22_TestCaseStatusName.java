/*
 * Renames two test case status options in place. Every option in the TEST_CASE_STATUS group named
 * Ready becomes Approved, and every one named Outdated becomes Deprecated, each with a matching
 * i18n key. OptionValueUtil finds the options by name and group, so one lookup may return several
 * rows, and an empty list leaves that rename undone. IDs do not change, so records that point at
 * these options keep their references.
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
 * Option Value for Test Case status group
 * - rename "Ready" to "Approved"
 * - rename "Outdated" to "Deprecated"
 */
public class UT_22_TestCaseStatusName implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_22_TestCaseStatusName.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("22");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(OptionValueEntity.class);

        List<OptionValueEntity> readyOptionValues = OptionValueUtil.getOptionValues(ao, "Ready", OptionValueEntity.Group.TEST_CASE_STATUS);
        for (OptionValueEntity optionValueEntity : readyOptionValues) {
            // The name and the i18n key are changed together so the stored name and its
            // translation key agree.
            optionValueEntity.setName("Approved");
            optionValueEntity.setI18nKey("TESTCASE.STATUS.APPROVED");
            optionValueEntity.save();
        }

        List<OptionValueEntity> outdatedOptionValues = OptionValueUtil.getOptionValues(ao, "Outdated", OptionValueEntity.Group.TEST_CASE_STATUS);
        for (OptionValueEntity optionValueEntity : outdatedOptionValues) {
            optionValueEntity.setName("Deprecated");
            optionValueEntity.setI18nKey("TESTCASE.STATUS.DEPRECATED");
            optionValueEntity.save();
        }

        ao.flushAll();
        log.end();
    }

}
