/*
 * Adds four further permission keys for all stored projects. It follows the same steps as the
 * version 38 task but limits the rule call to an explicit key list. Projects and permissions are
 * migrated, every project is read and passed through the project id fix, and then PermissionRules
 * is asked to initialise only those keys. PermissionRules is built from ActiveObjects and the two
 * injected services.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.briledex.testmanager.model.activeobjects.PermissionEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.FixProjectIdUtil;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.briledex.testmanager.model.rules.PermissionRules;

import java.util.Arrays;

/**
 * Add new permissions for active projects
 *
 */
public class UT_39_SetNewPermissionsForActiveProjects implements ActiveObjectsUpgradeTask
{
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_39_SetNewPermissionsForActiveProjects.class);

    private final PluginSettingsFactory pluginSettingsFactory;
    private final ProjectRoleManager projectRoleManager;

    public UT_39_SetNewPermissionsForActiveProjects(
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            ProjectRoleManager projectRoleManager) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.projectRoleManager = projectRoleManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("39");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(ProjectEntity.class);
        ao.migrate(PermissionEntity.class);

        ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);
        FixProjectIdUtil.fixProjectId(ao, projectEntities);

        final PermissionRules permissionRules = new PermissionRules(ao,
                pluginSettingsFactory, projectRoleManager);

        // The list names the folder management permissions for test cases and test plans, data
        // configuration and report viewing; Arrays.asList gives a fixed-size list backed by these
        // four values.
        permissionRules.initPermissionsForProjects(projectEntities, Arrays.asList(
                PermissionEntity.PermissionKey.MANAGE_TEST_CASE_FOLDERS,
                PermissionEntity.PermissionKey.MANAGE_TEST_PLAN_FOLDERS,
                PermissionEntity.PermissionKey.CONFIGURE_DATA,
                PermissionEntity.PermissionKey.VIEW_REPORTS));

        ao.flushAll();
        log.end();
    }

}
