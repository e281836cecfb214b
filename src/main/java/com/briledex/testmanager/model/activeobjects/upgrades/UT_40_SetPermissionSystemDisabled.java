/*
 * Upgrades the model to version 40. It migrates the project table, then turns the permission
 * system flag off on every project row that exists at that time, saving each row and flushing
 * cached entity values at the end.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

public class UT_40_SetPermissionSystemDisabled implements ActiveObjectsUpgradeTask
{

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_40_SetPermissionSystemDisabled.class);

    @Override
    public ModelVersion getModelVersion()
    {
        return ModelVersion.valueOf("40");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao)
    {
        log.start();
        ao.migrate(ProjectEntity.class);

        ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);
        for (ProjectEntity projectEntity : projectEntities)
        {
            // The flag is set to false with no check of the current value, so projects that had it
            // on are turned off as well.
            projectEntity.setPermissionSystemEnabled(false);
            projectEntity.save();
        }
        ao.flushAll();

        log.end();
    }
}
