// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.sal.api.pluginsettings;

/** A key/value store; values are strings, lists of strings or string maps. */
public interface PluginSettings {

    /** The stored value, or null. */
    Object get(String key);

    /** Stores the value (null removes the key) and returns the previous one. */
    Object put(String key, Object value);
}
