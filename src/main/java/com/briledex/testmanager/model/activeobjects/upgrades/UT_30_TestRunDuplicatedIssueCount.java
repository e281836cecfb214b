/*
 * Recomputes the stored issue count of every test run through
 * TestRunRules.updateUnnormalizedIssueCount. The run, result, script result and issue link tables
 * are all migrated before the runs are read. One TestRunRules instance, built on the same
 * ActiveObjects, serves every run.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.TestRunRules;

/**
 * Recomputes the issue count of every Test Run.
 */
public class UT_30_TestRunDuplicatedIssueCount implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_30_TestRunDuplicatedIssueCount.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("30");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(TestRunEntity.class);
        ao.migrate(TestResultEntity.class);
        ao.migrate(TestScriptResultEntity.class);
        ao.migrate(IssueLinkEntity.class);

        TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class);
        TestRunRules testRunRules = new TestRunRules(ao);
        for (TestRunEntity testRunEntity : testRunEntities) {
            // Runs once per run with no filter, so the count is rebuilt for all runs; an empty run
            // table means no calls.
            testRunRules.updateUnnormalizedIssueCount(testRunEntity);
        }

        ao.flushAll();
        log.end();
    }

}
