// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.applinks.api;

import java.net.URI;

/** The kind of application at the other end of a link. */
public interface ApplicationType {

    URI getIconUrl();
}
