// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.sal.api;

/** Facts about the host application. */
public interface ApplicationProperties {

    String getBaseUrl(UrlMode urlMode);

    /** The host application's version. */
    String getVersion();
}
