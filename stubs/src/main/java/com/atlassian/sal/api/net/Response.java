// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.sal.api.net;

/** The answer to a {@link Request}. */
public interface Response {

    int getStatusCode();
}
