// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.plugin;

/** Finds installed plug-ins by key. */
public interface PluginAccessor {

    /** The installed plug-in with this key, or null. */
    Plugin getPlugin(String key);
}
