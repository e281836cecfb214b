// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.Collection;

/** Which issue types each project uses. */
public interface IssueTypeSchemeManager {

    Collection<IssueType> getIssueTypesForProject(Project project);
}
