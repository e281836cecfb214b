// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.applinks.api;

/** Looks up the configured application links. */
public interface ApplicationLinkService {

    /** The primary link to an application of this type, or null when there is none. */
    ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> type);
}
