// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira;

/** The kind of value a query function yields. */
public interface JiraDataType {
}
