/*
 * Seeds three test plan status options in the TEST_PLAN_STATUS group and assigns the first of
 * them, Draft, to every existing test plan. The options are created in a fixed order with the
 * integers 0, 1 and 2. Only Draft gets true for the boolean argument; the others get false. The
 * Draft entity returned by the helper is kept, so each plan can be pointed at it directly without
 * a query.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.OptionValueUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

/**
 * Add test plan status
 *
 */
public class UT_33_TestPlanStatus implements ActiveObjectsUpgradeTask
{
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_33_TestPlanStatus.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("33");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        // Option values are migrated before any are created, and test plans before their status
        // column is written.
        ao.migrate(OptionValueEntity.class);
        ao.migrate(TestPlanEntity.class);

        OptionValueEntity defaultTestPlanStatus;
        // default
        defaultTestPlanStatus = OptionValueUtil.createOptionValue(ao,
                "Draft", "TESTPLAN.STATUS.DRAFT", "#f0ad4e",
                true, 0, OptionValueEntity.Group.TEST_PLAN_STATUS);
        OptionValueUtil.createOptionValue(ao,
                "Deprecated", "TESTPLAN.STATUS.DEPRECATED", "#4b88e7",
                false, 1, OptionValueEntity.Group.TEST_PLAN_STATUS);
        OptionValueUtil.createOptionValue(ao,
                "Approved", "TESTPLAN.STATUS.APPROVED", "#3abb4b",
                false, 2, OptionValueEntity.Group.TEST_PLAN_STATUS);

        TestPlanEntity[] testPlanEntities = ao.find(TestPlanEntity.class);
        log.debug("updating " + testPlanEntities.length + " test plans...");
        // Every plan is overwritten, whatever status it may already hold.
        for (TestPlanEntity testPlanEntity : testPlanEntities) {
            testPlanEntity.setStatus(defaultTestPlanStatus);
            testPlanEntity.save();
        }

        ao.flushAll();
        log.end();
    }

}
