// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.util;

/** Looks up translated texts by key. */
public interface I18nHelper {

    /** The text of the key; {0}, {1}... are replaced by the parameters. A missing key gives the key itself. */
    String getText(String key, Object... parameters);
}
