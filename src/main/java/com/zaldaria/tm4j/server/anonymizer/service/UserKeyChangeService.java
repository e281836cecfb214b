/*
 * Contract for replacing one user key with another and reporting the outcome.
 */
package com.zaldaria.tm4j.server.anonymizer.service;

import com.atlassian.jira.bc.ServiceResult;

public interface UserKeyChangeService {
	ServiceResult update(String oldKey, String newKey);
}
