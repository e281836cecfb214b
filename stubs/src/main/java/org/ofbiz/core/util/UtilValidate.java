// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package org.ofbiz.core.util;

/** Small checks on values. */
public final class UtilValidate {

    private UtilValidate() {
    }

    /** True for null and for the empty string; a string of blanks is not empty. */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
