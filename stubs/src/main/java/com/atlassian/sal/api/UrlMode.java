// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.sal.api;

/** How a base URL is given: with scheme and host, or as a path from the server root. */
public enum UrlMode {
    /**
     * SAL also defines CANONICAL, RELATIVE_CANONICAL and AUTO; this stub keeps only two.
     */
    ABSOLUTE, RELATIVE
}
