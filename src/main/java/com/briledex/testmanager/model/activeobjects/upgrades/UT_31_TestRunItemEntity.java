/*
 * Moves each test result's index onto a new test run item, creating one item per result of every
 * test run. For each result, an item is created, tied to the run, given the result's index and
 * saved. The result's own index is then cleared and the result is pointed at that item. A run with
 * three results thus gains three items carrying those three indexes.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

/**
 * Migrate TestRuns -> TestRunItems
 *
 * This upgrade task creates a test run item for every existing test result of a test run
 *
 */
public class UT_31_TestRunItemEntity implements ActiveObjectsUpgradeTask
{
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_31_TestRunItemEntity.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("31");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        // All three tables are migrated first because the loop reads and writes columns of each of
        // these entities.
        ao.migrate(TestRunEntity.class);
        ao.migrate(TestResultEntity.class);
        ao.migrate(TestRunItemEntity.class);

        for (TestRunEntity testRun : ao.find(TestRunEntity.class)) {
            for (TestResultEntity testResult : testRun.getTestResults()) {
                TestRunItemEntity testRunItem = ao.create(TestRunItemEntity.class);
                testRunItem.setTestRun(testRun);
                testRunItem.setIndex(testResult.getIndex());
                // The item is saved before the result references it, so the stored link points to
                // a persisted row.
                testRunItem.save();

                testResult.setIndex(null);
                testResult.setTestRunItem(testRunItem);
                testResult.save();
            }
        }

        ao.flushAll();
        log.end();
    }

}
