/*
 * Initialises permissions for all stored projects by handing them to PermissionRules after their
 * project ids are fixed. The two platform services arrive through constructor injection and are
 * kept only so they can be passed to PermissionRules inside upgrade. Schema migration of projects
 * and permissions must come before the read and the rule call.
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

/**
 * Add permissions for active projects
 *
 */
public class UT_38_SetPermissionsForActiveProjects implements ActiveObjectsUpgradeTask
{
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_38_SetPermissionsForActiveProjects.class);

    private final PluginSettingsFactory pluginSettingsFactory;
    private final ProjectRoleManager projectRoleManager;

    public UT_38_SetPermissionsForActiveProjects(
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            ProjectRoleManager projectRoleManager) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.projectRoleManager = projectRoleManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("38");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.start();

        ao.migrate(ProjectEntity.class);
        ao.migrate(PermissionEntity.class);

        ProjectEntity[] projectEntities = ao.find(ProjectEntity.class);
        // The fix helper receives the same array that is later passed to the rules, so whatever it
        // changes on these entities is what the rules see.
        FixProjectIdUtil.fixProjectId(ao, projectEntities);

        PermissionRules permissionRules = new PermissionRules(ao,
                pluginSettingsFactory, projectRoleManager);
        permissionRules.initPermissionsForProjects(projectEntities);

        ao.flushAll();
        log.end();
    }

}
