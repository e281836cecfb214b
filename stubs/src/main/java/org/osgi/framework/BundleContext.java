// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package org.osgi.framework;

/** A bundle's view of the module system. */
public interface BundleContext {

    Bundle getBundle();
}
