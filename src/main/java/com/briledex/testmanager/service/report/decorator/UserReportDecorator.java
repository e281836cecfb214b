/*
 * Turns Jira user keys into display names. init caches one getUserByKey result per key, and if
 * init was never called, decorate falls back to a live lookup for each key. An unknown user yields
 * the localized not-found label, taken from the I18nHelper captured at construction.
 */
package com.briledex.testmanager.service.report.decorator;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collection;
import java.util.HashMap;

public class UserReportDecorator implements ReportDecorator<String> {

    private final UserManager jiraUserManager;

    /**
     * Stays null until init, and that null is what switches getApplicationUser to live lookups.
     */
    private HashMap<String, ApplicationUser> users;

    private final I18nHelper i18nHelper;

    public UserReportDecorator(ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.jiraUserManager = reportDecoratorComponentLocator.getUserManager();
        JiraAuthenticationContext jiraAuthenticationContext = reportDecoratorComponentLocator
                .getJiraAuthenticationContext();
        // Fixed at construction, so labels use the language of the user logged in at that moment.
        this.i18nHelper = jiraAuthenticationContext.getI18nHelper();
    }

    @Override
    public UserReportDecorator init(Collection<String> ids) {
        this.users = new HashMap<>();
        for (String id : ids) {
            // getUserByKey may return null, and that null is cached. decorate then shows the
            // not-found label.
            users.put(id, jiraUserManager.getUserByKey(id));
        }

        return this;
    }

    @Override
    public String decorate(String id) {
        if (id == null) {
            return null;
        }

        ApplicationUser applicationUser = getApplicationUser(id);

        return applicationUser == null ? i18nHelper.getText("KTM.REPORT.LABEL.NOT_FOUND") :
                applicationUser.getDisplayName();
    }

    @Override
    public String decorateKey(String id) {
        return null;
    }

    /**
     * Example: before init, a call with a given key queries UserManager directly. After an init
     * that did not include that key, the map returns null and the result is the not-found label.
     */
    private ApplicationUser getApplicationUser(String id) {
        return users == null ? jiraUserManager.getUserByKey(id) : users.get(id);
    }
}
