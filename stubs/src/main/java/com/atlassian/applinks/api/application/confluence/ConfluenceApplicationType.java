// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.applinks.api.application.confluence;

import com.atlassian.applinks.api.ApplicationType;

/** A link to a Confluence server. */
public interface ConfluenceApplicationType extends ApplicationType {
}
