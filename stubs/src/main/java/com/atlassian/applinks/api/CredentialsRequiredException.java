// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.applinks.api;

/** The current user has not authorised requests to the linked application. */
public class CredentialsRequiredException extends Exception {

    public CredentialsRequiredException(String message) {
        super(message);
    }
}
