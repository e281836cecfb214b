// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** The licence of the calling plug-in. */
public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();

    String getPluginKey();
}
