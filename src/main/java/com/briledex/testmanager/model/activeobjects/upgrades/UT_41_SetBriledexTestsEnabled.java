/*
 * Version 41 task that migrates the project table before reading it, so the tests flag column is
 * present. It then sets that flag to true on each project found, saves every row separately and
 * flushes ActiveObjects caches once the loop ends.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

/**
 * Enables Briledex Tests on all existing projects.
 */
public class UT_41_SetBriledexTestsEnabled implements ActiveObjectsUpgradeTask
{

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_41_SetBriledexTestsEnabled.class);

    @Override
    public ModelVersion getModelVersion()
    {
        return ModelVersion.valueOf("41");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao)
    {
        log.start();
        ao.migrate(ProjectEntity.class);

        ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);
        for (ProjectEntity projectEntity : projectEntities)
        {
            // The current value is not checked, so a project with the flag off is switched on too.
            // An empty project table simply leaves the loop unrun.
            projectEntity.setBriledexTestsEnabled(true);
            projectEntity.save();
        }
        ao.flushAll();

        log.end();
    }
}
