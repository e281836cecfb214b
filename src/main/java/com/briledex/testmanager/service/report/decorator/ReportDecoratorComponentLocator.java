/*
 * A Spring component that receives six Jira and plugin services by constructor injection and hands
 * them out unchanged through getters. Decorators are built with plain constructors and take this
 * locator as their single argument, reading whichever services they need from it. Adding a service
 * to a decorator therefore means adding a field, a constructor parameter and a getter here. The
 * fields are final and set once, so every decorator built from the same locator shares the same
 * service instances.
 */
package com.briledex.testmanager.service.report.decorator;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReportDecoratorComponentLocator {

    private final ActiveObjects activeObjects;
    private final ProjectComponentManager projectComponentManager;
    private final VersionManager versionManager;
    private final IssueManager issueManager;
    private final UserManager userManager;
    /**
     * The context itself is kept rather than an I18nHelper. Each decorator asks it for a helper
     * when that decorator is constructed.
     */
    private final JiraAuthenticationContext jiraAuthenticationContext;

    @Autowired
    public ReportDecoratorComponentLocator(@ComponentImport ActiveObjects activeObjects,
            @ComponentImport ProjectComponentManager projectComponentManager,
            @ComponentImport VersionManager versionManager,
            @ComponentImport IssueManager issueManager,
            @ComponentImport UserManager userManager,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext) {
        this.activeObjects = activeObjects;
        this.projectComponentManager = projectComponentManager;
        this.versionManager = versionManager;
        this.issueManager = issueManager;
        this.userManager = userManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    /**
     * The getters return the injected instances as they are. Decorators read them once, in their
     * own constructors.
     */
    public ActiveObjects getActiveObjects() {
        return activeObjects;
    }

    public ProjectComponentManager getProjectComponentManager() {
        return projectComponentManager;
    }

    public IssueManager getIssueManager() {
        return issueManager;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public JiraAuthenticationContext getJiraAuthenticationContext() {
        return jiraAuthenticationContext;
    }

    public VersionManager getVersionManager() {
        return versionManager;
    }
}
