/*
 * Shows a web fragment only to users who hold a Jira global administration permission.
 * shouldDisplay turns the remote user key into an ApplicationUser through UserManager and passes
 * it to isJiraAdmin, which asks the global permission manager.
 */
package com.briledex.testmanager.webfragment.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.briledex.testmanager.service.publicservice.CommonServices;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Display nav items only if the user is a JIRA administrator.
 */
public class IsJiraAdministratorCondition implements Condition {

	/**
	 * Taken from the static ComponentAccessor when the condition is constructed, unlike the two
	 * injected collaborators.
	 */
	private final GlobalPermissionManager globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();

	private final CommonServices commonServices;
	private final UserManager userManager;

	@Autowired
	public IsJiraAdministratorCondition(@ComponentImport UserManager userManager, CommonServices commonServices) {
		this.commonServices = commonServices;
		this.userManager = userManager;
	}

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		String userKey = commonServices.getRemoteUserKey();
		// Without a logged-in user the item is hidden and no user lookup takes place.
		if (userKey == null) {
			return false;
		}
		ApplicationUser user = userManager.getUserByKey(userKey);

		return isJiraAdmin(user);
	}

	/**
	 * Either the ADMINISTER or the SYSTEM_ADMIN global permission is enough; the second check runs
	 * only when the first returns false.
	 */
	private boolean isJiraAdmin(ApplicationUser user) {
		return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)
				|| globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
	}

}
