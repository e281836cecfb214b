// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

/** A request to a linked application. */
public interface ApplicationLinkRequest extends Request {
}
