/*
 * Upgrade to model version 9 that fills each test case's average time from its recorded results.
 * upgrade migrates the three entity tables, resolves the Pass and Fail status options once, then
 * computes an average per test case through getAverageExecutionTime, which filters results with
 * hasValidTestResult. All values are set in memory first and only then saved, followed by a cache
 * flush. The status lookup must succeed before any test case is touched; if either status is
 * missing or duplicated, the task stops with an exception.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.OptionValueUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import java.util.Arrays;
import java.util.List;

public class UT_9_TestCaseAverageTime implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_9_TestCaseAverageTime.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("9");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {

        log.start();

        // Schemas are migrated before any find, so the tables and the average time column exist
        // when test cases are read and written.
        ao.migrate(TestCaseEntity.class);
        ao.migrate(TestResultEntity.class);
        ao.migrate(OptionValueEntity.class);

        List<OptionValueEntity> validTestResults = getValidTestResults(ao);

        // Loading
        TestCaseEntity[] testCaseEntities = ao.find(TestCaseEntity.class);
        log.debug("updating " + testCaseEntities.length + " test cases...");

        for (TestCaseEntity testCaseEntity : testCaseEntities) {
            Long averageTime = getAverageExecutionTime(testCaseEntity, validTestResults);
            // Test cases with no qualifying result keep their current value.
            if (averageTime == null) continue;
            testCaseEntity.setAverageTime(averageTime);
        }

        // Saving
        for (TestCaseEntity testCaseEntity : testCaseEntities) {
            // Every loaded test case is saved, including those skipped above.
            testCaseEntity.save();
        }

        ao.flushAll();

        log.end();
    }

    private Long getAverageExecutionTime(TestCaseEntity testCaseEntity, List<OptionValueEntity> validTestResults) {
        Long sum = null;
        int qtValidResults = 0;

        for (TestResultEntity testResultEntity : testCaseEntity.getTestResults()) {
            if (hasValidTestResult(testResultEntity, validTestResults) && testResultEntity.getExecutionTime() != null) {
                if (sum == null) sum = 0L;
                sum += testResultEntity.getExecutionTime();
                qtValidResults++;
            }
        }

        // Integer division truncates: times 10, 20 and 25 give 55 / 3 = 18. A null sum means
        // nothing qualified, so the zero count is never used as a divisor.
        return sum == null ? null : sum / qtValidResults;
    }

    private boolean hasValidTestResult(TestResultEntity testResultEntity, List<OptionValueEntity> validTestResults) {
        for (OptionValueEntity validTestResult : validTestResults) {
            // A result with no status never matches; otherwise its status ID is compared with the
            // Pass and Fail IDs.
            if (testResultEntity.getTestResultStatus() != null && testResultEntity.getTestResultStatus().getID() == validTestResult.getID()) {
                return true;
            }
        }
        return false;
    }

    private List<OptionValueEntity> getValidTestResults(ActiveObjects ao) {
        return Arrays.asList(
            OptionValueUtil.getOptionValue(ao, "Pass", OptionValueEntity.Group.TEST_RESULT_STATUS),
            OptionValueUtil.getOptionValue(ao, "Fail", OptionValueEntity.Group.TEST_RESULT_STATUS)
        );
    }
}
