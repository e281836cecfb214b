/*
 * Spring component that keeps the injected JiraAuthenticationContext, so callers can get a CI
 * result builder without handling the context themselves.
 */
package com.briledex.testmanager.service.testresult;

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
     * Each call returns a fresh builder, which reads the logged-in user's key at that moment.
     */
    public CITestResultCreateDTOBuilder createCITestResultCreateDTOBuilder() {
        return CITestResultCreateDTOBuilder.create(jiraAuthenticationContext);
    }
}
