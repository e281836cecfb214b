/*
 * Upgrade task for model version 14 that turns the global environment option values into
 * per-project copies. For each distinct project ID found on folders, it clones every
 * ENVIRONMENT-group value through OptionValueRules, repoints that project's test results to the
 * copies and rebuilds each run's cached environment IDs. The originals are deleted only after
 * every project is handled, because each clone step reads from them.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.google.common.collect.HashMultiset;
import com.google.gson.Gson;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.OptionValueRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.java.ao.Query;
import net.java.ao.RawEntity;

public class UT_14_EnvironmentProjectId implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(
            UT_14_EnvironmentProjectId.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("14");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(FolderEntity.class);
        ao.migrate(OptionValueEntity.class);
        ao.migrate(TestRunEntity.class);

        // Only the PROJECT_ID column is loaded and the HashSet drops repeats, so a project with
        // ten folders is handled once; folders with a null project are skipped.
        FolderEntity[] folderEntities = ao.find(FolderEntity.class, Query.select("PROJECT_ID"));
        HashSet<Integer> projectIds = new HashSet<>();
        for (FolderEntity folderEntity : folderEntities) {
            if (folderEntity.getProjectId() != null) {
                projectIds.add(folderEntity.getProjectId());
            }
        }
        log.debug("found " + projectIds.size() + " projects");

        // Loaded once and reused by every project's clone step and by the final delete.
        OptionValueEntity[] defaultOptionValueEntities = ao.find(OptionValueEntity.class,
                Query.select().where("GROUP = ?", OptionValueEntity.Group.ENVIRONMENT));

        for (Integer projectId : projectIds) {
            // The map is keyed by an original environment's ID and yields this project's copy; if
            // value 7 was cloned for project 3, key 7 gives project 3's copy.
            HashMap<Integer, OptionValueEntity> defaultToCustomId = OptionValueRules.cloneOptionValuesToProject(ao,
                    projectId,
                    defaultOptionValueEntities);

            TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class,
                    Query.select().where("PROJECT_ID = ?", projectId));
            log.debug("updating " + testRunEntities.length + " test runs...");
            // Environments are replaced before the cache is rebuilt, so the cached IDs are those
            // of the copies.
            replaceEnvironments(testRunEntities, defaultToCustomId);
            fixTestRunEnvironmentCache(testRunEntities);
        }

        log.debug("deleting " + defaultOptionValueEntities.length + " environments without project...");
        for (OptionValueEntity defaultOptionValueEntity : defaultOptionValueEntities) {
            // Each original is deleted one at a time.
            ao.delete(new RawEntity[]{defaultOptionValueEntity});
        }

        ao.flushAll();
        log.end();
    }

    private void fixTestRunEnvironmentCache(TestRunEntity[] testRunEntities) {
        for (TestRunEntity testRunEntity : testRunEntities) {
            testRunEntity.setEnvironmentIds(getEnvironmentIds(testRunEntity.getTestResults()));
            testRunEntity.save();
        }
    }

    private void replaceEnvironments(TestRunEntity[] testRunEntities,
            HashMap<Integer, OptionValueEntity> defaultToCustomId) {
        for (TestRunEntity testRunEntity : testRunEntities) {
            for (TestResultEntity testResultEntity : testRunEntity.getTestResults()) {
                if (testResultEntity.getEnvironment() != null) {
                    // A HashMap lookup miss returns null, so a result whose environment is not
                    // among the originals ends up with no environment.
                    testResultEntity.setEnvironment(defaultToCustomId.get(testResultEntity.getEnvironment().getID()));
                    testResultEntity.save();
                }
            }
        }
    }

    /**
     * Collects the environment ID of each result that has one and serialises the distinct IDs as a
     * JSON array with Gson; environments 12, 12 and 15 give 12 and 15 once each, and no
     * environments give [].
     */
    private String getEnvironmentIds(TestResultEntity[] testResults) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (TestResultEntity testResult : testResults) {
            if (testResult.getEnvironment() != null) {
                ids.add(testResult.getEnvironment().getID());
            }
        }
        return new Gson().toJson(HashMultiset.create(ids).elementSet());
    }
}
