/*
 * On plugin start, makes sure a project role named Testers exists and records its id in global
 * plugin settings under TESTER_ROLE_ID_KEY. onStart first reads the stored id. If none is stored,
 * it creates the role through ProjectRoleManager, or reuses an existing role with that name, and
 * saves the id. If an id is stored, it only looks the role up and logs what it finds. A stored id
 * whose role is gone is logged and left as it is, so the role is never created a second time.
 * onStop does nothing.
 */
package com.briledex.testmanager.listener;

import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates the default testers project role on plugin start.
 */
@Component
@ExportAsService
public class DefaultRoleCreator implements LifecycleAware {
    /**
     * Global settings key that holds the role id as a decimal string; it is public so other code
     * can read the same key.
     */
    public static final String TESTER_ROLE_ID_KEY = "com.briledex.testmanager.tester-role-id";

    private static final Logger logger = LoggerFactory.getLogger(DefaultRoleCreator.class);

    private static final String TESTERS_ROLE_NAME = "Testers";
    private static final String TESTERS_ROLE_DESCRIPTION = "A project role that represents testers in a project";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final ProjectRoleManager projectRoleManager;

    @Autowired
    public DefaultRoleCreator(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                              @ComponentImport ProjectRoleManager projectRoleManager) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.projectRoleManager = projectRoleManager;
    }

    @Override
    public void onStart() {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        // A null value means no id has been saved yet, and only then is creation attempted.
        Object storedRoleId = globalSettings.get(TESTER_ROLE_ID_KEY);
        if (storedRoleId == null) {
            log("The default role seems not to be created yet. Creating...");
            // The anonymous role supplies the fixed name and description; its getId always reports
            // 0L.
            ProjectRole createdRole = createRole(new ProjectRole() {
                @Override
                public Long getId() {
                    return 0L;
                }

                @Override
                public String getName() {
                    return TESTERS_ROLE_NAME;
                }

                @Override
                public String getDescription() {
                    return TESTERS_ROLE_DESCRIPTION;
                }
            });
            // If no role comes back, nothing is saved, so the next start runs this branch again.
            if (createdRole != null) {
                log("Role default created with id " + createdRole.getId());
                // Saved as a string; the else branch parses it back with
                // Long.valueOf(storedRoleId.toString()).
                globalSettings.put(TESTER_ROLE_ID_KEY, createdRole.getId().toString());
            }
        } else {
            log("The default role seems to be already created: ");
            // Long.valueOf throws NumberFormatException if the stored value is not a decimal long.
            ProjectRole defaultRole = projectRoleManager.getProjectRole(Long.valueOf(storedRoleId.toString()));
            if (defaultRole != null) {
                log(defaultRole.getId() + " - " + defaultRole.getName() + " - " + defaultRole.getDescription());
            } else {
                // The key stays set, so no later start recreates the role.
                log("...but it was not found. It should have been deleted and it will not be created again.");
            }
        }
    }

    @Override
    public void onStop() {
    }

    private ProjectRole createRole(ProjectRole role) {
        // Looking the role up by name first means an existing Testers role is reused and its id
        // recorded, instead of a second role with the same name being created.
        ProjectRole currentRole = projectRoleManager.getProjectRole(TESTERS_ROLE_NAME);
        if (currentRole != null) {
            log("Role " + TESTERS_ROLE_NAME + " already exists.");
            return currentRole;
        } else {
            ProjectRole testersRole = projectRoleManager.createRole(role);
            copyDefaultActors();
            return testersRole;
        }
    }

    private void copyDefaultActors() {
    }

    /**
     * Adds a fixed prefix to every message and logs it at INFO level.
     */
    private void log(String message) {
        logger.info("[Test Management for JIRA] " + message);
    }
}
