/*
 * Decides whether a user may use a restricted resource by checking three things in turn. First,
 * the restriction is off or missing. Second, a rule of the restriction names one of the user's
 * groups, counted in ActiveObjects. Third, a rule names a role the user holds in some visible
 * project. Each check runs only if the ones before it failed. The role check is the costliest, so
 * it comes last.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.AccessRestrictionEntity;
import com.briledex.testmanager.model.activeobjects.AccessRestrictionRuleEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * User restriction logic: a user has permission on a restricted resource only if the restriction
 * is disabled or the user is in one of its groups or has one of its roles.
 */
@Component
@Transactional
public class UserRestrictionService {

    private final ActiveObjects activeObjects;
    private final com.atlassian.jira.bc.project.ProjectService projectService;
    private final ProjectRoleManager projectRoleManager;
    private final UserManager userManager;
    private final GroupManager groupManager;

    @Autowired
    public UserRestrictionService(@ComponentImport ActiveObjects activeObjects,
                                  @ComponentImport com.atlassian.jira.bc.project.ProjectService projectService,
                                  @ComponentImport ProjectRoleManager projectRoleManager,
                                  @ComponentImport UserManager userManager,
                                  @ComponentImport GroupManager groupManager) {
        this.activeObjects = activeObjects;
        this.projectService = projectService;
        this.projectRoleManager = projectRoleManager;
        this.userManager = userManager;
        this.groupManager = groupManager;
    }

    /**
     * Short-circuit order matters. A null or disabled restriction grants access without touching
     * the user at all. For example, take an enabled restriction whose rule names group "qa". A
     * user in groups {dev, qa} gets a count of 1 from the group query, and the role scan never
     * runs. getUser is called separately for each of the two checks, so the user may be looked up
     * twice.
     */
    public boolean hasPermission(String userKey, AccessRestrictionEntity accessRestriction) {
        return isAccessRestrictionDisabled(accessRestriction) || isUserInSomeRestrictionGroup(getUser(userKey), accessRestriction) || isUserInSomeRestrictionRole(getUser(userKey), accessRestriction);
    }

    /**
     * A null restriction is treated the same as a disabled one, meaning the resource is open.
     */
    private boolean isAccessRestrictionDisabled(AccessRestrictionEntity accessRestriction) {
        if (accessRestriction != null) {
            return !accessRestriction.getEnabled();
        }
        return true;
    }

    private boolean isUserInSomeRestrictionGroup(ApplicationUser user, AccessRestrictionEntity accessRestriction) {
        // The parameter array holds the user's group names in order, followed by the restriction
        // id. That matches the order of the IN placeholders and then the final
        // ACCESS_RESTRICTION_ID marker. Building one placeholder per name keeps the group names
        // out of the SQL text.
        String[] userGroupNames = groupManager.getGroupNamesForUser(user).toArray(new String[0]);
        Query groupQuery = Query.select().where(
                "GROUP IN (" + QueryUtils.queryPlaceholder(userGroupNames) + ") AND " +
                        "ACCESS_RESTRICTION_ID = ?",
                QueryUtils.toParameterArray(userGroupNames, accessRestriction.getID()));
        return activeObjects.count(AccessRestrictionRuleEntity.class, groupQuery) > 0;
    }

    private boolean isUserInSomeRestrictionRole(ApplicationUser user, AccessRestrictionEntity accessRestriction) {
        // Fetching the role ids first lets the method skip the per-project scan entirely when the
        // restriction has no role rules.
        List<Long> roleRestrictionIds = getRoleRestrictionIds(accessRestriction);

        if (!roleRestrictionIds.isEmpty()) {
            // Project roles are held per project, so every project visible to the user is scanned.
            // The first role whose id is among the rule ids grants access. The cost grows with the
            // number of projects times the user's roles.
            List<Project> projects = projectService.getAllProjects(user).getReturnedValue();
            for (Project project : projects) {
                Collection<ProjectRole> roles = projectRoleManager.getProjectRoles(user, project);
                for (ProjectRole role : roles) {
                    if (roleRestrictionIds.contains(role.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private List<Long> getRoleRestrictionIds(AccessRestrictionEntity accessRestriction) {
        List<Long> roleRestrictions = new ArrayList<>();
        // Rows without a role id are group rules; this query leaves them out.
        Query rolesQuery = Query.select().where(
                "ACCESS_RESTRICTION_ID = ? AND ROLE_ID IS NOT NULL",
                accessRestriction.getID());
        AccessRestrictionRuleEntity[] rolesRestrictions = activeObjects.find(AccessRestrictionRuleEntity.class, rolesQuery);
        if (rolesRestrictions.length > 0) {
            for (AccessRestrictionRuleEntity roleRestriction : rolesRestrictions) {
                roleRestrictions.add(roleRestriction.getRoleId());
            }
        }
        return roleRestrictions;
    }

    /**
     * Looks the user up by key through the injected UserManager.
     */
    private ApplicationUser getUser(String userKey) {
        return userManager.getUserByKey(userKey);
    }
}
