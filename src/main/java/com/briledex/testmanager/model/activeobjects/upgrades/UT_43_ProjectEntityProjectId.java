/*
 * Version 43 task that migrates the project table, loads every project row and hands the whole
 * array to FixProjectIdUtil.fixProjectId together with the ActiveObjects instance. It flushes
 * cached entity values afterwards. The work done on each project lives in that utility.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.FixProjectIdUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

public class UT_43_ProjectEntityProjectId implements ActiveObjectsUpgradeTask
{

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_43_ProjectEntityProjectId.class);

    @Override
    public ModelVersion getModelVersion()
    {
        return ModelVersion.valueOf("43");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao)
    {
        log.start();
        ao.migrate(ProjectEntity.class);

        ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);
        // Runs after migrate, so the rows passed in already match the current project entity
        // columns. An empty project table passes an empty array.
        FixProjectIdUtil.fixProjectId(ao, projectEntities);
        ao.flushAll();

        log.end();
    }
}
