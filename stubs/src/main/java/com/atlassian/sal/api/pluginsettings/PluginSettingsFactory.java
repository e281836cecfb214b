// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.sal.api.pluginsettings;

/** Hands out settings stores. */
public interface PluginSettingsFactory {

    /** The store shared by the whole instance. */
    PluginSettings createGlobalSettings();
}
