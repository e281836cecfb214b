// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package org.osgi.framework;

import host.HostBundle;

/** Finds the bundle a class belongs to. */
public final class FrameworkUtil {

    private FrameworkUtil() {
    }

    /** The installed bundle holding this class, or null when the class is the host's own. */
    public static Bundle getBundle(Class<?> classFromBundle) {
        return HostBundle.of(classFromBundle);
    }
}
