// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue;

import java.util.Collection;
import java.util.List;

/** Finds issues. */
public interface IssueManager {

    /** The issue with this id, or null. */
    MutableIssue getIssueObject(Long id);

    /** The issue with this key, or null. */
    MutableIssue getIssueObject(String key);

    /** The issue with this key, or null. */
    MutableIssue getIssueByCurrentKey(String key);

    /** The issue with this key in any case, or null. */
    MutableIssue getIssueByKeyIgnoreCase(String key);

    /** The issues with these ids, in that order, skipping unknown ids. */
    List<Issue> getIssueObjects(Collection<Long> ids);
}
