/*
 * Assembles a TestResultCreateDTO for a manually executed test. create returns a builder whose DTO
 * is flagged not automated, and each setter stores one value and returns the builder so calls can
 * be chained before getDTO. Unlike the CI builder, it sets no user key or execution date, so those
 * stay null unless set on the DTO directly.
 */
package com.zaldaria.tm4j.domain.testexecution.service;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;

import java.util.Date;

public class ManualExecutionTestResultCreateDTOBuilder {

	/**
	 * Each builder has one DTO, and getDTO returns it without copying, so later setter calls still
	 * alter the returned object.
	 */
	private TestResultCreateDTO testResultCreateDTO;

	private ManualExecutionTestResultCreateDTOBuilder() {
		testResultCreateDTO = new TestResultCreateDTO();
		testResultCreateDTO.setAutomated(false);
	}

	public static ManualExecutionTestResultCreateDTOBuilder create() {
		return new ManualExecutionTestResultCreateDTOBuilder();
	}

	public TestResultCreateDTO getDTO() {
		return testResultCreateDTO;
	}

	public ManualExecutionTestResultCreateDTOBuilder setTestCase(TestCaseEntity testCase) {
		testResultCreateDTO.setTestCase(testCase);
		return this;
	}

	public ManualExecutionTestResultCreateDTOBuilder setTestRun(TestRunEntity testRun) {
		testResultCreateDTO.setTestRun(testRun);
		return this;
	}

	/**
	 * Stored as given; like every setter here it accepts null, and nothing checks the index
	 * against the test run.
	 */
	public ManualExecutionTestResultCreateDTOBuilder setTestRunItemIndex(Integer testRunItemIndex) {
		testResultCreateDTO.setTestRunItemIndex(testRunItemIndex);
		return this;
	}

	public ManualExecutionTestResultCreateDTOBuilder setTestResultStatus(OptionValueEntity testResultStatus) {
		testResultCreateDTO.setTestResultStatus(testResultStatus);
		return this;
	}

	public ManualExecutionTestResultCreateDTOBuilder setAssignedTo(String assignedTo) {
		testResultCreateDTO.setAssignedTo(assignedTo);
		return this;
	}

	public ManualExecutionTestResultCreateDTOBuilder setJiraVersionId(String jiraVersionId) {
		testResultCreateDTO.setJiraVersionId(jiraVersionId);
		return this;
	}

	public ManualExecutionTestResultCreateDTOBuilder setEnvironment(OptionValueEntity environment) {
		testResultCreateDTO.setEnvironment(environment);
		return this;
	}

	public ManualExecutionTestResultCreateDTOBuilder setSprint(OptionValueEntity sprint) {
		testResultCreateDTO.setSprint(sprint);
		return this;
	}

	/**
	 * The Date is stored by reference, and the planned start and end dates are never compared with
	 * each other.
	 */
	public ManualExecutionTestResultCreateDTOBuilder setPlannedStartDate(Date plannedStartDate) {
		testResultCreateDTO.setPlannedStartDate(plannedStartDate);
		return this;
	}

	public ManualExecutionTestResultCreateDTOBuilder setPlannedEndDate(Date plannedEndDate) {
		testResultCreateDTO.setPlannedEndDate(plannedEndDate);
		return this;
	}
}
