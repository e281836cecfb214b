// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.applinks.api;

import java.net.URI;

/** A configured link from this Jira to another application. */
public interface ApplicationLink {

    ApplicationId getId();

    ApplicationType getType();

    /** The address users open in a browser. */
    URI getDisplayUrl();

    /** Requests made through this factory run as the current user. */
    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();
}
