// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.plugin;

/** An installed plug-in. */
public interface Plugin {

    PluginInformation getPluginInformation();
}
