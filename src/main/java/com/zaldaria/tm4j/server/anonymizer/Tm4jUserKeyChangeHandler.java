/*
 * Hooks into Jira's user anonymization as the handler for a user-key change. It reports a fixed
 * list of affected entity kinds, and hands the rewrite from the original key to the target key to
 * an injected UserKeyChangeService.
 */
package com.zaldaria.tm4j.server.anonymizer;

import com.zaldaria.tm4j.server.anonymizer.service.UserKeyChangeService;
import com.zaldaria.tm4j.server.anonymizer.utils.AffectedEntitiesBuilder;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.UserKeyChangeHandler;
import com.atlassian.jira.user.anonymize.UserPropertyChangeParameter;

import java.util.Collection;

import javax.annotation.Nonnull;

public class Tm4jUserKeyChangeHandler implements UserKeyChangeHandler {

	private final UserKeyChangeService userKeyChangeService;

	public Tm4jUserKeyChangeHandler(UserKeyChangeService userKeyChangeService) {
		this.userKeyChangeService = userKeyChangeService;
	}

	@Nonnull
	@Override
	public Collection<AffectedEntity> getAffectedEntities(@Nonnull UserPropertyChangeParameter userPropertyChangeParameter) {
		// The parameter is ignored, so every user gets the same list, whatever data they own.
		return AffectedEntitiesBuilder.buildForUserKeyChangeEvent();
	}

	@Nonnull
	@Override
	public ServiceResult update(@Nonnull UserPropertyChangeParameter parameter) {
		// The service's ServiceResult is returned unchanged, so success or errors reach Jira
		// exactly as the service sets them.
		return userKeyChangeService.update(parameter.getOriginal(), parameter.getTarget());
	}
}
