/*
 * Gives each project its own copy of the default test plan statuses and moves test plans off the
 * shared default onto their project's copy. The shared default is read once. Then, for each
 * project, the default options of the TEST_PLAN_STATUS group are cloned into that project, and the
 * private helper reassigns the project's plans. The helper depends on the clone running first,
 * because it looks up the project-local default.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.FixProjectIdUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.OptionValueRules;

import net.java.ao.Query;

/**
 * Add test plan status to all projects (clone default)
 *
 */
public class UT_34_ProjectTestPlanStatusClone implements ActiveObjectsUpgradeTask
{
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_34_ProjectTestPlanStatusClone.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("34");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(OptionValueEntity.class);
        ao.migrate(ProjectEntity.class);

        OptionValueEntity[] statuses = ao.find(OptionValueEntity.class,
                Query.select().where("DEFAULT = ? AND GROUP = ?", true, OptionValueEntity.Group.TEST_PLAN_STATUS));
        // Takes the first row that has the default flag in the status group; the query has no
        // project filter and runs before this task clones anything. An empty result throws
        // ArrayIndexOutOfBoundsException, so at least one such row must exist.
        OptionValueEntity defaultTestPlanStatus = statuses[0];
        
        ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);
        // Project ids go through the fix helper before the loop reads them for cloning and
        // queries.
        FixProjectIdUtil.fixProjectId(ao, projectEntities);
        for (ProjectEntity projectEntity : projectEntities) {
            OptionValueRules.cloneDefaultOptionValuesToProject(ao,
                    projectEntity.getProjectId(), OptionValueEntity.Group.TEST_PLAN_STATUS);
            replaceForPojectDefaultTestPlanStatus(ao,
                    defaultTestPlanStatus, projectEntity);
        }

        ao.flushAll();
        log.end();
    }

    /**
     * Change test plan default status in a project by the local one
     */
    private void replaceForPojectDefaultTestPlanStatus(final ActiveObjects ao,
            final OptionValueEntity defaultTestPlanStatus,
            final ProjectEntity projectEntity) {
        // get project local test plan default status
        OptionValueEntity[] statuses = ao.find(OptionValueEntity.class,
                Query.select().where("DEFAULT = ? AND GROUP = ? AND PROJECT_ID = ?",
                        true, OptionValueEntity.Group.TEST_PLAN_STATUS, projectEntity.getProjectId()));
        // Expects the clone to have produced a default for this project; if there is none,
        // indexing the empty array throws.
        OptionValueEntity projectDefaultTestPlanStatus = statuses[0];
        // get test plans with default
        TestPlanEntity[] testPlansWithDefaultStatus = ao.find(TestPlanEntity.class,
                Query.select().where("PROJECT_ID = ? AND (STATUS_ID = ? OR STATUS_ID IS NULL)",
                        projectEntity.getProjectId(), defaultTestPlanStatus.getID()));
        // replace with local default
        log.debug("updating " + testPlansWithDefaultStatus.length + " test plans...");
        // Plans with the shared default or with no status are switched, while plans on any other
        // status keep it. For example, a project with one plan on the shared default, one without
        // status and one on another status updates two plans and logs "updating 2 test plans...".
        for (TestPlanEntity testPlan : testPlansWithDefaultStatus) {
            testPlan.setStatus(projectDefaultTestPlanStatus);
            testPlan.save();
        }
    }

}
