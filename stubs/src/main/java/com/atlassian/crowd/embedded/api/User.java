// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.crowd.embedded.api;

/** A user as the user directory holds it. */
public interface User {

    /** The login name. */
    String getName();
}
