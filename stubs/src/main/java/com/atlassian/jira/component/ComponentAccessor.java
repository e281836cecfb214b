// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.component;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.PluginAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Static access to the host's components, for code that cannot have them injected. */
public final class ComponentAccessor {

    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    private ComponentAccessor() {
    }

    /** Called by the host while it starts: makes the component available under this type. */
    public static <T> void register(Class<T> type, T component) {
        COMPONENTS.put(type, type.cast(component));
    }

    /** Called by the host when it stops. */
    public static void clear() {
        COMPONENTS.clear();
    }

    /** The component registered under this type, or null. */
    public static <T> T getComponent(Class<T> type) {
        // Gives null for any type not registered, including before the host has registered
        // anything; Jira's ComponentAccessor instead throws IllegalStateException when it is
        // called before it has been initialised.
        return type.cast(COMPONENTS.get(type));
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }

    public static ProjectComponentManager getProjectComponentManager() {
        return getComponent(ProjectComponentManager.class);
    }

    public static VersionManager getVersionManager() {
        return getComponent(VersionManager.class);
    }

    public static GlobalPermissionManager getGlobalPermissionManager() {
        return getComponent(GlobalPermissionManager.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }
}
