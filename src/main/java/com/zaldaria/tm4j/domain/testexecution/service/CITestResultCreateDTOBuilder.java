/*
 * Assembles a TestResultCreateDTO for a result reported by automation. The private constructor is
 * reached only through create, and it marks the DTO automated, stamps the logged-in user's key and
 * stamps the current UTC date. The chained setters then fill in test case, run, item index and
 * status before getDTO hands the object over.
 */
package com.zaldaria.tm4j.domain.testexecution.service;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.utils.DateUtils;

public class CITestResultCreateDTOBuilder {

	/**
	 * Each builder makes one DTO, and getDTO returns that same instance, so setters called after
	 * getDTO still change the DTO already handed out.
	 */
	private TestResultCreateDTO testResultCreateDTO;

	/**
	 * A user must be logged in when the builder is created, because the user key is read here; the
	 * execution date is also fixed now, not when getDTO is called.
	 */
	private CITestResultCreateDTOBuilder(JiraAuthenticationContext jiraAuthenticationContext) {
		testResultCreateDTO = new TestResultCreateDTO();
		testResultCreateDTO.setAutomated(true);
		testResultCreateDTO.setUserKey(jiraAuthenticationContext.getLoggedInUser().getKey());
		testResultCreateDTO.setExecutionDate(DateUtils.getCurrentUTCDate());
	}

	public static CITestResultCreateDTOBuilder create(JiraAuthenticationContext jiraAuthenticationContext) {
		return new CITestResultCreateDTOBuilder(jiraAuthenticationContext);
	}

	public TestResultCreateDTO getDTO() {
		return testResultCreateDTO;
	}

	public CITestResultCreateDTOBuilder setTestCase(TestCaseEntity testCase) {
		testResultCreateDTO.setTestCase(testCase);
		return this;
	}

	public CITestResultCreateDTOBuilder setTestRun(TestRunEntity testRun) {
		testResultCreateDTO.setTestRun(testRun);
		return this;
	}

	public CITestResultCreateDTOBuilder setTestRunItemIndex(Integer testRunItemIndex) {
		testResultCreateDTO.setTestRunItemIndex(testRunItemIndex);
		return this;
	}

	public CITestResultCreateDTOBuilder setTestResultStatus(OptionValueEntity testResultStatus) {
		testResultCreateDTO.setTestResultStatus(testResultStatus);
		return this;
	}
}
