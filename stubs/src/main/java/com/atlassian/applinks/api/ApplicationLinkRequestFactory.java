// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

import java.net.URI;

/** Makes requests to the linked application. */
public interface ApplicationLinkRequestFactory {

    /** The url is relative to the linked application's base address. */
    ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException;

    /** Where the current user authorises this Jira to act for them on the linked application. */
    URI getAuthorisationURI();

    /** As {@link #getAuthorisationURI()}, returning to the callback afterwards. */
    URI getAuthorisationURI(URI callback);
}
