/*
 * Spring component that hands out new builders. Each CI builder gets the injected
 * JiraAuthenticationContext so it can stamp the current user, while manual builders need no
 * context.
 */
package com.zaldaria.tm4j.domain.testexecution.service;

import com.atlassian.jira.security.JiraAuthenticationContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultCreateDTOFactory {

	private JiraAuthenticationContext jiraAuthenticationContext;

	@Autowired
	public TestResultCreateDTOFactory(JiraAuthenticationContext jiraAuthenticationContext) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
	}

	/**
	 * Makes a new builder on each call, so the user and date are read at call time.
	 */
	public CITestResultCreateDTOBuilder createCITestResultCreateDTOBuilder() {
		return CITestResultCreateDTOBuilder.create(jiraAuthenticationContext);
	}

	public ManualExecutionTestResultCreateDTOBuilder createManualExecutionTestResultCreateDTOBuilder() {
		return ManualExecutionTestResultCreateDTOBuilder.create();
	}
}
