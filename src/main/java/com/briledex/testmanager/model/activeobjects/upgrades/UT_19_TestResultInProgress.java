/*
 * Upgrade task for model version 19 that retires the In Progress test result status. Every result
 * holding it is switched to Not Executed, and each test run owning such a result then has its
 * unnormalized status recomputed through TestRunRules.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.OptionValueUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.TestRunRules;

import java.util.HashSet;
import java.util.Set;

import net.java.ao.Query;

public class UT_19_TestResultInProgress implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
            UT_19_TestResultInProgress.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("19");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(TestResultEntity.class);
        ao.migrate(OptionValueEntity.class);

        // Both statuses are fetched by name with the TEST_RESULT_STATUS group; only the In
        // Progress ID feeds the query below.
        OptionValueEntity inProgress = OptionValueUtil.getOptionValue(ao, "In Progress",
                OptionValueEntity.Group.TEST_RESULT_STATUS);
        OptionValueEntity notExecuted = OptionValueUtil.getOptionValue(ao, "Not Executed",
                OptionValueEntity.Group.TEST_RESULT_STATUS);

        Set<TestRunEntity> inProgressTestRuns = new HashSet<>();
        // Filters on the TEST_RESULT_STATUS_ID column, so only results whose status is In Progress
        // are changed.
        TestResultEntity[] inProgressTestResultEntities = ao.find(TestResultEntity.class,
                Query.select().where("TEST_RESULT_STATUS_ID = ?", inProgress.getID()));
        log.debug("updating " + inProgressTestResultEntities.length + " test results...");
        for (TestResultEntity inProgressTestResultEntity : inProgressTestResultEntities) {
            inProgressTestResultEntity.setTestResultStatus(notExecuted);
            // Runs are gathered into a set here rather than recomputed, so each is recomputed only
            // after all of its results carry the new status.
            inProgressTestRuns.add(inProgressTestResultEntity.getTestRun());
            inProgressTestResultEntity.save();
        }
        TestRunRules testRunRules = new TestRunRules(ao);
        log.debug("updating " + inProgressTestRuns.size() + " test runs...");
        for (TestRunEntity inProgressTestRun : inProgressTestRuns) {
            testRunRules.updateUnnormalizedStatus(inProgressTestRun);
        }

        // The In Progress option value itself is kept; only its uses in results are replaced.
        ao.flushAll();
        log.end();
    }
}
