// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package org.osgi.framework;

/** An installed plug-in as the module system sees it. */
public interface Bundle {

    String getSymbolicName();

    BundleContext getBundleContext();
}
