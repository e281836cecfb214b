/*
 * Upgrades the Active Objects model to version 60 by giving every project a
 * MANAGE_TEST_RUN_FOLDERS permission for each CREATE_TEST_RUN permission it holds. After migrating
 * both tables, it loads all projects, looks up each project's CREATE_TEST_RUN rows and creates one
 * matching row per hit, then flushes.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.PermissionEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Set new permissions for the active projects
 */
public class UT_60_SetNewPermissionsForActiveProjects implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_60_SetNewPermissionsForActiveProjects.class);

    @Override
    public ModelVersion getModelVersion() {
        // Active Objects runs this task when the stored model version is below 60.
        return ModelVersion.valueOf("60");
    }

    @Override
    public void upgrade(final ModelVersion modelVersion, final ActiveObjects ao) {
        log.start();

        // Both entities are migrated before any query, so the find and create calls below work
        // against the current table layout.
        ao.migrate(ProjectEntity.class);
        ao.migrate(PermissionEntity.class);

        ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);

        for (ProjectEntity projectEntity : projectEntities) {
            // A project with two CREATE_TEST_RUN rows gets two new rows; one with none gets
            // nothing.
            PermissionEntity[] createTestRunPermissions = ao.find(PermissionEntity.class, Query.select().where("KEY = ? AND PROJECT_ID = ?",
                    "CREATE_TEST_RUN", projectEntity.getProjectId()));

            // Type and parameter are copied, so the new permission is granted to exactly the same
            // holders as the source one.
            for (PermissionEntity createTestRunPermission : createTestRunPermissions) {
                // The row is created without initial values, so each field set below persists only
                // through save().
                PermissionEntity permissionEntity = ao.create(PermissionEntity.class, new DBParam[0]);
                permissionEntity.setProjectId(projectEntity.getProjectId());
                permissionEntity.setKey(PermissionEntity.PermissionKey.MANAGE_TEST_RUN_FOLDERS);
                permissionEntity.setType(createTestRunPermission.getType());
                permissionEntity.setParameter(createTestRunPermission.getParameter());
                permissionEntity.save();
            }
        }
        ao.flushAll();

        log.end();
    }

}
