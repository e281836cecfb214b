package com.briledex.testmanager.service.model;

import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType
public class TraceLinkSettingsDTO {
	/**
	 * projectId is a boxed Integer and stays null until set.
	 */
	private Integer projectId;

	/**
	 * Every boolean flag defaults to false, so a new instance reads false for all of them until
	 * the setters are called.
	 */
	private boolean issueTestRunAddTestCases;

	private boolean issueTestRunAddTestPlans;

	private boolean issueTestPlanAddTestRuns;

	private boolean resultAddIssueLink;

	/**
	 * The link type id is kept as a String and stays null until set. Nothing in this class ties it
	 * to resultAddIssueLink.
	 */
	private String resultAddIssueLinkTypeId;
	
	private boolean resultAddTestCaseToIssue;

	private boolean resultAddTestRunToIssue;

	private boolean resultAddTestPlanToIssue;

	

	/**
	 * @return the projectId
	 */
	public Integer getProjectId() {
		return projectId;
	}

	/**
	 * @param projectId the projectId to set
	 */
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	/**
	 * @return the issueTestRunAddTestCases
	 */
	public boolean isIssueTestRunAddTestCases() {
		return issueTestRunAddTestCases;
	}

	/**
	 * @param issueTestRunAddTestCases the issueTestRunAddTestCases to set
	 */
	public void setIssueTestRunAddTestCases(boolean issueTestRunAddTestCases) {
		this.issueTestRunAddTestCases = issueTestRunAddTestCases;
	}

	/**
	 * @return the issueTestRunAddTestPlans
	 */
	public boolean isIssueTestRunAddTestPlans() {
		return issueTestRunAddTestPlans;
	}

	/**
	 * @param issueTestRunAddTestPlans the issueTestRunAddTestPlans to set
	 */
	public void setIssueTestRunAddTestPlans(boolean issueTestRunAddTestPlans) {
		this.issueTestRunAddTestPlans = issueTestRunAddTestPlans;
	}

	/**
	 * @return the issueTestPlanAddTestRuns
	 */
	public boolean isIssueTestPlanAddTestRuns() {
		return issueTestPlanAddTestRuns;
	}

	/**
	 * @param issueTestPlanAddTestRuns the issueTestPlanAddTestRuns to set
	 */
	public void setIssueTestPlanAddTestRuns(boolean issueTestPlanAddTestRuns) {
		this.issueTestPlanAddTestRuns = issueTestPlanAddTestRuns;
	}

	/**
	 * @return the resultAddIssueLink
	 */
	public boolean isResultAddIssueLink() {
		return resultAddIssueLink;
	}

	/**
	 * @param resultAddIssueLink the resultAddIssueLink to set
	 */
	public void setResultAddIssueLink(boolean resultAddIssueLink) {
		this.resultAddIssueLink = resultAddIssueLink;
	}

	/**
	 * @return the resultAddIssueLinkTypeId
	 */
	public String getResultAddIssueLinkTypeId() {
		return resultAddIssueLinkTypeId;
	}

	/**
	 * @param resultAddIssueLinkTypeId the resultAddIssueLinkTypeId to set
	 */
	public void setResultAddIssueLinkTypeId(String resultAddIssueLinkTypeId) {
		this.resultAddIssueLinkTypeId = resultAddIssueLinkTypeId;
	}

	/**
	 * @return the resultAddTestCaseToIssue
	 */
	public boolean isResultAddTestCaseToIssue() {
		return resultAddTestCaseToIssue;
	}

	/**
	 * @param resultAddTestCaseToIssue the resultAddTestCaseToIssue to set
	 */
	public void setResultAddTestCaseToIssue(boolean resultAddTestCaseToIssue) {
		this.resultAddTestCaseToIssue = resultAddTestCaseToIssue;
	}

	/**
	 * @return the resultAddTestRunToIssue
	 */
	public boolean isResultAddTestRunToIssue() {
		return resultAddTestRunToIssue;
	}

	/**
	 * @param resultAddTestRunToIssue the resultAddTestRunToIssue to set
	 */
	public void setResultAddTestRunToIssue(boolean resultAddTestRunToIssue) {
		this.resultAddTestRunToIssue = resultAddTestRunToIssue;
	}

	/**
	 * @return the resultAddTestPlanToIssue
	 */
	public boolean isResultAddTestPlanToIssue() {
		return resultAddTestPlanToIssue;
	}

	/**
	 * @param resultAddTestPlanToIssue the resultAddTestPlanToIssue to set
	 */
	public void setResultAddTestPlanToIssue(boolean resultAddTestPlanToIssue) {
		this.resultAddTestPlanToIssue = resultAddTestPlanToIssue;
	}	

}
