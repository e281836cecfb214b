/*
 * Carries the values needed to create one test result. CITestResultCreateDTOBuilder or
 * ManualExecutionTestResultCreateDTOBuilder fills it in, and the values are read back through the
 * getters. It is a plain mutable holder: each setter stores the reference it receives without
 * copying or validation, and every field starts null.
 */
package com.zaldaria.tm4j.domain.testexecution.service;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;

import java.util.Date;

public class TestResultCreateDTO {

	private TestCaseEntity testCase;
	private TestRunEntity testRun;
	/**
	 * Neither builder sets this field, so it stays null unless a caller sets it directly; the
	 * builders record testRunItemIndex instead.
	 */
	private TestRunItemEntity testRunItem;
	private Integer testRunItemIndex;
	/**
	 * Set to the current UTC date when a CI builder is created; the manual builder leaves it null.
	 */
	private Date executionDate;
	private OptionValueEntity testResultStatus;
	/**
	 * A Boolean rather than boolean, so it can be null; the CI builder sets true and the manual
	 * builder sets false.
	 */
	private Boolean automated;
	private String assignedTo;
	/**
	 * Filled by the CI builder from the logged-in user; the manual builder sets assignedTo instead
	 * and leaves this null.
	 */
	private String userKey;
	/**
	 * Only the manual builder offers setters for assignee, version, environment, sprint and
	 * planned dates, so CI-built DTOs leave them null.
	 */
	private String jiraVersionId;
	private OptionValueEntity environment;
	private OptionValueEntity sprint;
	private Date plannedStartDate;
	private Date plannedEndDate;

	public TestCaseEntity getTestCase() {
		return testCase;
	}

	public void setTestCase(TestCaseEntity testCase) {
		this.testCase = testCase;
	}

	public TestRunEntity getTestRun() {
		return testRun;
	}

	public void setTestRun(TestRunEntity testRun) {
		this.testRun = testRun;
	}

	public TestRunItemEntity getTestRunItem() {
		return testRunItem;
	}

	public void setTestRunItem(TestRunItemEntity testRunItem) {
		this.testRunItem = testRunItem;
	}

	public Date getExecutionDate() {
		return executionDate;
	}

	public void setExecutionDate(Date executionDate) {
		this.executionDate = executionDate;
	}

	public OptionValueEntity getTestResultStatus() {
		return testResultStatus;
	}

	public void setTestResultStatus(OptionValueEntity testResultStatus) {
		this.testResultStatus = testResultStatus;
	}

	public Boolean getAutomated() {
		return automated;
	}

	public void setAutomated(Boolean automated) {
		this.automated = automated;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public Integer getTestRunItemIndex() {
		return testRunItemIndex;
	}

	public void setTestRunItemIndex(Integer testRunItemIndex) {
		this.testRunItemIndex = testRunItemIndex;
	}

	public OptionValueEntity getEnvironment() {
		return environment;
	}

	public void setEnvironment(OptionValueEntity environment) {
		this.environment = environment;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public String getJiraVersionId() {
		return jiraVersionId;
	}

	public void setJiraVersionId(String jiraVersionId) {
		this.jiraVersionId = jiraVersionId;
	}

	public OptionValueEntity getSprint() {
		return sprint;
	}

	public void setSprint(OptionValueEntity sprint) {
		this.sprint = sprint;
	}

	public Date getPlannedStartDate() {
		return plannedStartDate;
	}

	public void setPlannedStartDate(Date plannedStartDate) {
		this.plannedStartDate = plannedStartDate;
	}

	public Date getPlannedEndDate() {
		return plannedEndDate;
	}

	public void setPlannedEndDate(Date plannedEndDate) {
		this.plannedEndDate = plannedEndDate;
	}
}
