/*
 * Builds the creation input for an automatically reported test result. The constructor marks the
 * DTO automated and stores the logged-in user's key. Fluent setters then fill in the test case,
 * run, run item index and status, and getDTO hands the DTO to TestResultCreateService.create.
 */
package com.briledex.testmanager.service.testresult;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;

public class CITestResultCreateDTOBuilder {

    private TestResultCreateDTO testResultCreateDTO = new TestResultCreateDTO();

    /**
     * The user key is read here, so it belongs to whoever is logged in when the builder is made,
     * not when getDTO is called; create is the only way in.
     */
    private CITestResultCreateDTOBuilder(JiraAuthenticationContext jiraAuthenticationContext) {
        testResultCreateDTO.setAutomated(true);
        testResultCreateDTO.setUserKey(jiraAuthenticationContext.getLoggedInUser().getKey());
    }

    public static CITestResultCreateDTOBuilder create(JiraAuthenticationContext jiraAuthenticationContext) {
        return new CITestResultCreateDTOBuilder(jiraAuthenticationContext);
    }

    /**
     * Returns the builder's own instance, so setter calls made afterwards still change the
     * returned DTO.
     */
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

    /**
     * A non-null index makes TestResultCreateService create a new run item at that index instead
     * of attaching an existing one.
     */
    public CITestResultCreateDTOBuilder setTestRunItemIndex(Integer  testRunItemIndex) {
        testResultCreateDTO.setTestRunItemIndex(testRunItemIndex);
        return this;
    }

    public CITestResultCreateDTOBuilder setTestResultStatus(OptionValueEntity testResultStatus) {
        testResultCreateDTO.setTestResultStatus(testResultStatus);
        return this;
    }

}
