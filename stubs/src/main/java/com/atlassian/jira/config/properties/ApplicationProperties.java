// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.config.properties;

/** Jira's own settings, by key. */
public interface ApplicationProperties {

    /** The value of the key, or null. */
    String getString(String key);
}
