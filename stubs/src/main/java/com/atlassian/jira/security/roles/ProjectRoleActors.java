// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.security.roles;

import java.util.Set;

/** The members of one role in one project. */
public interface ProjectRoleActors {

    Set<RoleActor> getRoleActors();
}
