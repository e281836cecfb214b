/*
 * Upgrades the stored model to version 3. It migrates the option value and test case tables, then
 * creates three test case status options through OptionValueUtil, then points every existing test
 * case at the first of them. The options must be created before the loop, because each test case
 * is given a reference to the saved "In Progress" row.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.OptionValueUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

public class UT_3_TestCaseStatus implements ActiveObjectsUpgradeTask
{

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_3_TestCaseStatus.class);

    @Override
    public ModelVersion getModelVersion()
    {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao)
    {
        log.start();
        // Both tables are migrated before any row is written, so the schema matches the entities
        // before options are created and test cases are linked to them.
        ao.migrate(OptionValueEntity.class);
        ao.migrate(TestCaseEntity.class);

        // Only this first result is kept, as the status given to every test case below. The other
        // two calls create their options, and their returned entities are dropped.
        OptionValueEntity defaultTestCaseStatus = OptionValueUtil.createOptionValue(
                ao, "In Progress", "TESTCASE.STATUS.IN_PROGRESS", "#f0ad4e",
                true, 0, OptionValueEntity.Group.TEST_CASE_STATUS);
        OptionValueUtil.createOptionValue(
                ao, "Blocked", "TESTCASE.STATUS.BLOCKED", "#4b88e7",
                false, 1, OptionValueEntity.Group.TEST_CASE_STATUS);
        OptionValueUtil.createOptionValue(
                ao, "Ready", "TESTCASE.STATUS.READY", "#3abb4b",
                false, 2, OptionValueEntity.Group.TEST_CASE_STATUS);

        // Define a default status for all test cases
        TestCaseEntity[] testCaseEntities = ao.find(TestCaseEntity.class);
        log.debug("updating " + testCaseEntities.length + " test cases...");
        for (TestCaseEntity testCaseEntity : testCaseEntities)
        {
            testCaseEntity.setStatus(defaultTestCaseStatus);
            testCaseEntity.save();
        }
        // Flushes ActiveObjects' cached entity values once, after every test case has been saved.
        ao.flushAll();

        log.end();
    }

}
