// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

/** Project operations checked against the user's permissions. */
public interface ProjectService {

    /** The projects the user may browse. */
    ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user);
}
