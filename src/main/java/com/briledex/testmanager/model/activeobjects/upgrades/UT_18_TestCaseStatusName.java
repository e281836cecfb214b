/*
 * Upgrade task for model version 18 that renames two existing test case statuses in place: In
 * Progress becomes Draft and Blocked becomes Outdated, each with a matching i18n key.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.OptionValueUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

public class UT_18_TestCaseStatusName implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
            UT_18_TestCaseStatusName.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("18");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(OptionValueEntity.class);

        // The lookup is given the TEST_CASE_STATUS group as well as the name; the row is edited,
        // not replaced, so its ID stays the same and test cases pointing at it keep that link.
        OptionValueEntity inProgress = OptionValueUtil.getOptionValue(ao, "In Progress",
                OptionValueEntity.Group.TEST_CASE_STATUS);
        inProgress.setName("Draft");
        inProgress.setI18nKey("TESTCASE.STATUS.DRAFT");
        inProgress.save();

        OptionValueEntity blocked = OptionValueUtil.getOptionValue(ao, "Blocked",
                OptionValueEntity.Group.TEST_CASE_STATUS);
        blocked.setName("Outdated");
        blocked.setI18nKey("TESTCASE.STATUS.OUTDATED");
        blocked.save();

        // One flush covers both saves.
        ao.flushAll();
        log.end();
    }
}
