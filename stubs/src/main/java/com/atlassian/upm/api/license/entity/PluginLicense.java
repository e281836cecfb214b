// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/** An installed licence of a plug-in. */
public interface PluginLicense {

    Option<String> getSupportEntitlementNumber();
}
