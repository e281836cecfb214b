/*
 * Decides whether a web fragment is shown to the current user by checking them against a stored
 * access restriction. shouldDisplay reads the remote user key and hides the item when there is
 * none. Otherwise it loads the restriction row named GlobalRestriction through Active Objects and
 * lets UserRestrictionService make the final decision.
 */
package com.briledex.testmanager.webfragment.conditions;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.briledex.testmanager.model.activeobjects.AccessRestrictionEntity;
import com.briledex.testmanager.service.UserRestrictionService;
import com.briledex.testmanager.service.publicservice.CommonServices;

import java.util.Map;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;

public class ATMUserCondition implements Condition {

	private final ActiveObjects activeObjects;
	private final UserRestrictionService userRestrictionService;
	private final CommonServices commonServices;

	@Autowired
	public ATMUserCondition(@ComponentImport ActiveObjects activeObjects, UserRestrictionService userRestrictionService,
			CommonServices commonServices) {
		this.activeObjects = activeObjects;
		this.userRestrictionService = userRestrictionService;
		this.commonServices = commonServices;
	}

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		String userKey = commonServices.getRemoteUserKey();
		// Anonymous requests have no user key, so the fragment is hidden before any database
		// lookup happens.
		if (userKey == null) {
			return false;
		}

		// The restriction may be null when no matching row exists, and hasPermission receives it
		// unchanged.
		AccessRestrictionEntity accessRestriction = loadAccessRestriction();
		return userRestrictionService.hasPermission(userKey, accessRestriction);
	}

	private AccessRestrictionEntity loadAccessRestriction() {
		Query query = Query.select().where("NAME = ?", "GlobalRestriction");
		AccessRestrictionEntity[] results = activeObjects.find(AccessRestrictionEntity.class, query);
		// If several rows share the name, only the first match is used; an empty result yields
		// null.
		if (results.length > 0) {
			return results[0];
		}
		return null;
	}

}
