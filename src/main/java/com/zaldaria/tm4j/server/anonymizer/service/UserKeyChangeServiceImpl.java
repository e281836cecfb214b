/*
 * Spring component that passes the injected DatabaseAccessor and the old and new key to
 * UserKeyChangeRunner.run, and returns its ServiceResult unchanged. It keeps no state besides the
 * accessor, so calls do not affect each other through this object.
 */
package com.zaldaria.tm4j.server.anonymizer.service;

import com.zaldaria.tm4j.server.anonymizer.runner.UserKeyChangeRunner;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rewrites a user key in every table of the plug-in that holds one.
 */
@Component
public class UserKeyChangeServiceImpl implements UserKeyChangeService {

	private final DatabaseAccessor databaseAccessor;

	@Autowired
	public UserKeyChangeServiceImpl(DatabaseAccessor databaseAccessor) {
		this.databaseAccessor = databaseAccessor;
	}

	@Override
	public ServiceResult update(String oldKey, String newKey) {
		return UserKeyChangeRunner.run(databaseAccessor, oldKey, newKey);
	}
}
