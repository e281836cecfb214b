// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.sal.api.lifecycle;

/** A component told when the host has started the plug-in and when it stops it. */
public interface LifecycleAware {

    void onStart();

    void onStop();
}
