/*
 * Introduces per-project data. It creates a ProjectEntity for each project that a folder refers
 * to, gives each of those projects its own copies of the test case and test result status options,
 * and points existing records at the copies. getProjectsInUseIds must run first, because the ID
 * set it returns drives both update passes. Test cases and test runs whose project ID no folder
 * carries are left untouched. The entity tables are migrated before any query so that the project
 * columns exist.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.OptionValueRules;
import com.briledex.testmanager.model.rules.TestRunRules;

import java.util.HashMap;
import java.util.HashSet;

import net.java.ao.Query;

public class UT_21_Project implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_21_Project.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("21");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(ProjectEntity.class);
        ao.migrate(FolderEntity.class);
        ao.migrate(TestCaseEntity.class);
        ao.migrate(TestResultEntity.class);
        ao.migrate(OptionValueEntity.class);

        HashSet<Integer> projectIds = getProjectsInUseIds(ao);
        log.debug("found " + projectIds.size() + " projects");

        updateTestCases(ao, projectIds);
        updateTestRuns(ao, projectIds);

        ao.flushAll();
        log.end();
    }

    private HashSet<Integer> getProjectsInUseIds(ActiveObjects ao) {
        // Only the PROJECT_ID column is loaded, since it is the only value read here. The HashSet
        // drops repeats and null IDs are skipped, so folders with project IDs 10, 10, 12 and null
        // yield {10, 12} and two new ProjectEntity rows.
        FolderEntity[] folderEntities = ao.find(FolderEntity.class, Query.select("PROJECT_ID"));
        HashSet<Integer> projectIds = new HashSet<>();
        for (FolderEntity folderEntity : folderEntities) {
            if (folderEntity.getProjectId() != null) {
                projectIds.add(folderEntity.getProjectId());
            }
        }
        // Although it returns IDs, this method also saves one ProjectEntity for each distinct ID.
        for (Integer projectId : projectIds) {
            ProjectEntity projectEntity = ao.create(ProjectEntity.class);
            projectEntity.setProjectId(projectId);
            projectEntity.save();
        }
        return projectIds;
    }

    private void updateTestCases(ActiveObjects ao,
                                 HashSet<Integer> projectIds) {
        // The group's option values are read once and cloned for every project. The returned map
        // is keyed by the ID of an option and gives the clone that replaces that option.
        OptionValueEntity[] defaultTestCaseStatus = ao.find(OptionValueEntity.class,
                Query.select().where("GROUP = ?", OptionValueEntity.Group.TEST_CASE_STATUS));
        for (Integer projectId : projectIds) {
            HashMap<Integer, OptionValueEntity> defaultToCustomId = OptionValueRules.cloneOptionValuesToProject(ao, projectId, defaultTestCaseStatus);
            replaceTestCaseStatuses(ao.find(TestCaseEntity.class,
                    Query.select().where("PROJECT_ID = ?", projectId)), defaultToCustomId);
        }
    }

    private void updateTestRuns(ActiveObjects ao,
                                HashSet<Integer> projectIds) {
        // Despite its name, this array holds the test result status options. They are cloned per
        // project in the same way as for test cases.
        OptionValueEntity[] defaultTestCaseStatus = ao.find(OptionValueEntity.class,
                Query.select().where("GROUP = ?", OptionValueEntity.Group.TEST_RESULT_STATUS));
        TestRunRules testRunRules = new TestRunRules(ao);
        for (Integer projectId : projectIds) {
            HashMap<Integer, OptionValueEntity> defaultToCustomId = OptionValueRules.cloneOptionValuesToProject(ao, projectId, defaultTestCaseStatus);
            TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class,
                    Query.select().where("PROJECT_ID = ?", projectId));
            for (TestRunEntity testRunEntity : testRunEntities) {
                replaceTestResultStatuses(testRunEntity.getTestResults(), defaultToCustomId);
                // Called for each run only after that run's results and script results have had
                // their statuses replaced.
                testRunRules.updateUnnormalizedStatus(testRunEntity);
            }
        }
    }

    private void replaceTestResultStatuses(TestResultEntity[] testResultEntities,
                                           HashMap<Integer, OptionValueEntity> defaultToCustomId) {
        // Each script result is repointed and saved before its parent test result. A status ID
        // that is not a key of the map is replaced by null, because HashMap.get returns null for a
        // missing key.
        for (TestResultEntity testResultEntity : testResultEntities) {
            TestScriptResultEntity[] testScriptResults = testResultEntity.getTestScriptResults();
            for (TestScriptResultEntity testScriptResult : testScriptResults) {
                testScriptResult.setTestResultStatus(defaultToCustomId.get(testScriptResult.getTestResultStatus().getID()));
                testScriptResult.save();
            }
            testResultEntity.setTestResultStatus(defaultToCustomId.get(testResultEntity.getTestResultStatus().getID()));
            testResultEntity.save();
        }
    }

    private void replaceTestCaseStatuses(TestCaseEntity[] testCaseEntities,
                                         HashMap<Integer, OptionValueEntity> defaultToCustomId) {
        for (TestCaseEntity testCaseEntity : testCaseEntities) {
            // Uses the same lookup as for results: the status's ID selects its project clone.
            testCaseEntity.setStatus(defaultToCustomId.get(testCaseEntity.getStatus().getID()));
            testCaseEntity.save();
        }
    }

}
