// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.web;

import host.CurrentRequest;

import javax.servlet.http.HttpServletRequest;

/** The HTTP request the current thread serves. */
public final class ExecutingHttpRequest {

    private ExecutingHttpRequest() {
    }

    /** The request, or null outside a request. */
    public static HttpServletRequest get() {
        return CurrentRequest.request();
    }
}
