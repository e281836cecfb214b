/*
 * Seeds two option values in the TEST_CASE_CATEGORY group, Functional and Performance, each with
 * its display text and key. The two rows differ only in those strings and in the numeric argument,
 * 0 versus 1. The option value table is migrated before the inserts.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.OptionValueUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

/**
 * Add default Test Case Category to the underlying database
 */
public class UT_5_TestCaseCategory implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_5_TestCaseCategory.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("5");
    }

    @Override
    public void upgrade(final ModelVersion currentVersion, final ActiveObjects ao) {
        log.start();

        ao.migrate(OptionValueEntity.class);
        // The null and false arguments are the same for both options, so the two category rows
        // differ only in their text, key and the 0 or 1 argument.
        OptionValueUtil.createOptionValue(ao, "Functional", "TESTCASE.CATEGORY.FUNCTIONAL", null, false, 0, OptionValueEntity.Group.TEST_CASE_CATEGORY);
        OptionValueUtil.createOptionValue(ao, "Performance", "TESTCASE.CATEGORY.PERFORMANCE", null, false, 1, OptionValueEntity.Group.TEST_CASE_CATEGORY);
        ao.flushAll();

        log.end();
    }

}
