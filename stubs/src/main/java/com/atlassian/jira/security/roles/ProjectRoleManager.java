// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.security.roles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/** Project roles and their members. */
public interface ProjectRoleManager {

    Collection<ProjectRole> getProjectRoles();

    /** The roles the user holds in the project, directly or through a group. */
    Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project);

    /** The role with this id, or null. */
    ProjectRole getProjectRole(Long id);

    /** The role with this name (any case), or null. */
    ProjectRole getProjectRole(String name);

    /** Creates a role with the given name and description under a new id; a name in use throws. */
    ProjectRole createRole(ProjectRole projectRole);

    ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project);
}
