// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.security.roles;

/** A member of a project role: a user or a group. */
public interface RoleActor {

    String USER_ROLE_ACTOR_TYPE = "atlassian-user-role-actor";
    String GROUP_ROLE_ACTOR_TYPE = "atlassian-group-role-actor";

    /** The user key or the group name. */
    String getParameter();

    /** {@link #USER_ROLE_ACTOR_TYPE} or {@link #GROUP_ROLE_ACTOR_TYPE}. */
    String getType();
}
