/*
 * Holds the data one bulk test run item operation works on: the test run, the not-executed status
 * option, and maps of items, last results, test cases, environments, sprints, Jira versions and
 * users. It is a plain object, not a Spring bean; package-private setters fill it and both public
 * and package-private getters read it. Each map is stored and returned as given, without copying.
 * Getters and size methods read the fields directly, so calling them before the matching setter
 * throws NullPointerException.
 */
package com.briledex.testmanager.service.testrunitem;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;

import java.util.Map;

public class TestRunItemsBulkDataStore {

    private TestRunEntity testRun;

    private OptionValueEntity notExecutedTestResultStatus;

    private Map<Integer, TestRunItemEntity> testRunItemsMap;

    /**
     * Looked up by test run item ID in getLastTestResultByTestRunItemId, so whoever sets it must
     * key it that way.
     */
    private Map<Integer, TestResultEntity> lastTestResultsMap;

    private Map<Integer, TestCaseEntity> testCasesMap;

    private Map<Integer, OptionValueEntity> environmentsMap;

    private Map<Integer, OptionValueEntity> sprintsMap;

    /**
     * Keyed by Long version ID, unlike the Integer-keyed maps.
     */
    private Map<Long, Version> jiraVersionsMap;

    private Map<String, ApplicationUser> usersMap;


    public TestRunEntity getTestRun() {
        return testRun;
    }

    /**
     * Depends on setTestRun having been called; a null run throws NullPointerException.
     */
    public Integer getProjectId() {
        return getTestRun().getProjectId();
    }

    public void setTestRun(TestRunEntity testRun) {
        this.testRun = testRun;
    }

    void setTestRunItemsMap(Map<Integer, TestRunItemEntity> testRunItemsMap) {
        this.testRunItemsMap = testRunItemsMap;
    }

    Map<Integer, TestRunItemEntity> getTestRunItemsMap() {
        return this.testRunItemsMap;
    }

    /**
     * Returns null when the ID has no entry.
     */
    public TestRunItemEntity getTestRunItemById(Integer testRunItemId) {
        return testRunItemsMap.get(testRunItemId);
    }

    public TestResultEntity getLastTestResultByTestRunItemId(Integer testRunItemId) {
        return lastTestResultsMap.get(testRunItemId);
    }

    /**
     * Boxed Integer, unlike the int returned by the other size methods.
     */
    Integer getTestRunItemsSize() {
        return testRunItemsMap.values().size();
    }

    void setTestCasesMap(Map<Integer, TestCaseEntity> testCasesMap) {
        this.testCasesMap = testCasesMap;
    }

    /**
     * Returns the live map, so changes made by a caller are visible to later lookups.
     */
    public Map<Integer, TestCaseEntity> getTestCasesMap() {
        return testCasesMap;
    }

    TestCaseEntity getTestCaseById(Integer testCaseId) {
        return testCasesMap.get(testCaseId);
    }

    int getTestCasesSize() {
        return testCasesMap.values().size();
    }

    void setEnvironmentsMap(Map<Integer, OptionValueEntity> environmentsMap) {
        this.environmentsMap = environmentsMap;
    }

    Map<Integer, OptionValueEntity> getEnvironmentsMap() {
        return environmentsMap;
    }

    OptionValueEntity getEnvironmentById(Integer environmentId) {
        return getEnvironmentsMap().get(environmentId);
    }

    int getEnvironmentsSize() {
        return environmentsMap.values().size();
    }

    /**
     * Private, used only by getSprintById; outside code reaches sprints only by ID.
     */
    private Map<Integer, OptionValueEntity> getSprintsMap() {
        return sprintsMap;
    }

    void setSprintsMap(Map<Integer, OptionValueEntity> sprintsMap) {
        this.sprintsMap = sprintsMap;
    }

    OptionValueEntity getSprintById(Integer sprintId) {
        return getSprintsMap().get(sprintId);
    }

    int getSprintsSize() {
        return sprintsMap.values().size();
    }

    void setJiraVersionsMap(Map<Long, Version> jiraVersionsMap) {
        this.jiraVersionsMap = jiraVersionsMap;
    }

    public Map<Long, Version> getJiraVersionsMap() {
        return jiraVersionsMap;
    }

    int getJiraVersionsSize() {
        return jiraVersionsMap.size();
    }

    void setUsersMap(Map<String, ApplicationUser> usersMap) {
        this.usersMap = usersMap;
    }

    public Map<String, ApplicationUser> getUsersMap() {
        return usersMap;
    }

    int getUsersSize() {
        return usersMap.size();
    }

    void setLastTestResultsMap(Map<Integer, TestResultEntity> lastTestResultsMap) {
        this.lastTestResultsMap = lastTestResultsMap;
    }

    int getLastTestResultsSize() {
        return lastTestResultsMap.size();
    }

    /**
     * Stored and returned as set; no lookup happens here.
     */
    OptionValueEntity getNotExecutedTestResultStatus() {
        return notExecutedTestResultStatus;
    }

    void setNotExecutedTestResultStatus(OptionValueEntity notExecutedTestResultStatus) {
        this.notExecutedTestResultStatus = notExecutedTestResultStatus;
    }

}
