// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira;

/** The data types of query functions. */
public final class JiraDataTypes {

    /** Values naming issues, by id or key. */
    public static final JiraDataType ISSUE = new JiraDataType() {
        @Override
        public String toString() {
            return "issue";
        }
    };

    private JiraDataTypes() {
    }
}
