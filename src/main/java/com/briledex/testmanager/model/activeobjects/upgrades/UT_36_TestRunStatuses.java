/*
 * Seeds three global test run statuses, copies the default ones into every project and sets each
 * project's test runs to that project's default. Unlike the test plan status task, every run of a
 * project is overwritten, whatever status it held. The project default is read back from the
 * database after cloning rather than taken from the created option. Runs whose project id matches
 * no project entity are not touched.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.FixProjectIdUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.OptionValueUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.OptionValueRules;

import net.java.ao.Query;

/**
 * Add test run status to all projects (clone default)
 *
 */
public class UT_36_TestRunStatuses implements ActiveObjectsUpgradeTask
{
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_36_TestRunStatuses.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("36");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(OptionValueEntity.class);
        ao.migrate(ProjectEntity.class);
        ao.migrate(TestRunEntity.class);

        // Only "Not executed" receives true for the boolean argument and the other two get false;
        // the integers 0, 1 and 2 follow creation order.
        OptionValueUtil.createOptionValue(ao,
                "Not executed", "TEST_RUN.STATUS.NOT_EXECUTED", "#cfcfc4", true, 0, OptionValueEntity.Group.TEST_RUN_STATUS);
        OptionValueUtil.createOptionValue(ao,
                "In progress", "TEST_RUN.STATUS.IN_PROGRESS", "#f0ad4e", false, 1, OptionValueEntity.Group.TEST_RUN_STATUS);
        OptionValueUtil.createOptionValue(ao,
                "Done", "TEST_RUN.STATUS.DONE", "#3abb4b", false, 2, OptionValueEntity.Group.TEST_RUN_STATUS);

        ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);
        FixProjectIdUtil.fixProjectId(ao, projectEntities);
        for (ProjectEntity project : projectEntities) {
            OptionValueRules.cloneDefaultOptionValuesToProject(ao,
                    project.getProjectId(), OptionValueEntity.Group.TEST_RUN_STATUS);

            OptionValueEntity[] statuses = ao.find(OptionValueEntity.class,
                    Query.select().where("PROJECT_ID = ? AND GROUP = ? AND DEFAULT = ?",
                            project.getProjectId(), OptionValueEntity.Group.TEST_RUN_STATUS, true));
            // Requires the clone above to have produced a default row for this project. An empty
            // result throws ArrayIndexOutOfBoundsException, and if there are several, the first
            // one returned is used.
            OptionValueEntity defaultProjectStatus = statuses[0];

            TestRunEntity[] testRuns = ao.find(TestRunEntity.class,
                    Query.select().where("PROJECT_ID = ?", project.getProjectId()));
            // A project with four runs gets all four set to its own default status, each saved one
            // at a time.
            for (TestRunEntity testRun : testRuns) {
                testRun.setStatus(defaultProjectStatus);
                testRun.save();
            }
        }

        ao.flushAll();
        log.end();
    }

}
