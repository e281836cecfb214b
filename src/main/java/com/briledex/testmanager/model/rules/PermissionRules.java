/*
 * Seeds role-based permissions for projects. The role comes from a global plugin setting that
 * holds a project role id. Each requested permission key gets one saved row per project, granting
 * that key to the role. If the setting is absent, nothing is created. Two convenience overloads
 * narrow the call to all keys or to a single project.
 */
package com.briledex.testmanager.model.rules;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.briledex.testmanager.model.activeobjects.PermissionEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionRules {

    private final ActiveObjects ao;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final ProjectRoleManager projectRoleManager;

    @Autowired
    public PermissionRules(@ComponentImport ActiveObjects ao,
                           @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                           @ComponentImport ProjectRoleManager projectRoleManager) {
        this.ao = ao;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.projectRoleManager = projectRoleManager;
    }

    public void initPermissionsForProjects(ProjectEntity[] projectEntities,
                                           List<PermissionEntity.PermissionKey> permissionKeys) {
        // Resolved once per call and reused for every row created below.
        ProjectRole defaultRole = getDefaultRole();

        if (defaultRole == null) {
            return;
        }

        // A row is created for every project and key pair, so 3 projects and 2 keys save 6
        // permissions.
        for (ProjectEntity projectEntity : projectEntities) {
            for (PermissionEntity.PermissionKey permissionKey : permissionKeys) {
                PermissionEntity permissionEntity = ao.create(PermissionEntity.class);
                permissionEntity.setProjectId(projectEntity.getProjectId());
                permissionEntity.setKey(permissionKey);
                permissionEntity.setType(PermissionEntity.PermissionType.ROLE);
                // For ROLE permissions the parameter holds the role's id as text.
                permissionEntity.setParameter(defaultRole.getId().toString());

                permissionEntity.save();
            }
        }
    }

    public void initPermissionsForProjects(ProjectEntity[] projectEntities) {
        // Passes every PermissionKey constant, so each project receives one permission per key.
        initPermissionsForProjects(projectEntities, Arrays.asList(PermissionEntity.PermissionKey.values()));
    }

    public void initPermissionsForProject(ProjectEntity projectEntity) {
        initPermissionsForProjects(new ProjectEntity[] { projectEntity });
    }

    private ProjectRole getDefaultRole() {
        Object defaultRoleId = pluginSettingsFactory
                .createGlobalSettings().get("com.briledex.testmanager.tester-role-id");

        if (defaultRoleId == null) {
            return null;
        }

        // The stored setting is read as text and parsed as a long, and a non-numeric value throws
        // NumberFormatException.
        return projectRoleManager.getProjectRole(Long.valueOf(defaultRoleId.toString()));
    }

}
