/*
 * Loads Jira issues by numeric id once in init and answers from that cache. decorate gives the
 * summary, decorateKey the issue key, and the create methods build GenericIssueEntry objects with
 * type, status, created date, priority, summary, icon and a resolved flag. createFullIssueEntry
 * also looks up the reporter and assignee display names on every call. All lookups return null for
 * a null id and a "Not found" value for an id with no loaded issue.
 */
package com.briledex.testmanager.service.report.decorator;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.briledex.testmanager.service.report.GenericIssueEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class IssueReportDecorator implements ReportDecorator<String> {

    private final UserManager userManager;

    private final IssueManager issueManager;

    /**
     * A value may be null when getIssueObject found no issue. Callers treat a null value and a
     * missing key the same way.
     */
    private HashMap<String, MutableIssue> issues;

    public IssueReportDecorator(ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.issueManager = reportDecoratorComponentLocator.getIssueManager();
        this.userManager = reportDecoratorComponentLocator.getUserManager();
    }

    @Override
    public IssueReportDecorator init(Collection<String> ids) {
        this.issues = new HashMap<>();

        for (String id : ids) {
            // Non-numeric ids make Long.valueOf throw NumberFormatException here.
            issues.put(id, issueManager.getIssueObject(Long.valueOf(id)));
        }

        return this;
    }

    @Override
    public String decorate(String id) {
        if (id == null) {
            return null;
        }

        MutableIssue issue = issues.get(id);

        return issue == null ? "Not found" : issue.getSummary();
    }

    @Override
    public String decorateKey(String id) {
        if (id == null) {
            return null;
        }

        MutableIssue issue = issues.get(id);

        return issue == null ? "Not found" : issue.getKey();
    }

    public GenericIssueEntry createIssueEntry(String id) {
        if (id == null) {
            return null;
        }

        MutableIssue issue = issues.get(id);

        if (issue == null) {
            // The two-argument constructor builds the placeholder entry that carries only the id
            // and the text.
            return new GenericIssueEntry(id, "Not found");
        }

        // Each optional part (type, status, priority) is null-checked separately, so one missing
        // part only leaves its own field null. The last argument is true whenever any resolution
        // is set.
        return new GenericIssueEntry(id, issue.getKey(),
                issue.getIssueTypeObject() == null ? null : issue.getIssueTypeObject().getName(),
                issue.getStatusObject() == null ? null : issue.getStatusObject().getName(),
                issue.getCreated(),
                issue.getPriorityObject() == null ? null : issue.getPriorityObject().getName(),
                issue.getSummary(),
                issue.getIssueTypeObject() == null ? null : issue.getIssueTypeObject().getCompleteIconUrl(),
                issue.getResolutionObject() != null);
    }

    public GenericIssueEntry createFullIssueEntry(String id) {
        if (id == null) {
            return null;
        }

        MutableIssue issue = issues.get(id);

        if (issue == null) {
            return new GenericIssueEntry(id, "Not found");
        }

        // These lookups run on every call instead of being cached in init, so building many full
        // entries costs two user lookups each.
        ApplicationUser reporter = userManager.getUserByKey(issue.getReporterId());
        ApplicationUser assignee = userManager.getUserByKey(issue.getAssigneeId());

        return new GenericIssueEntry(id, issue.getKey(),
                issue.getIssueTypeObject() == null ? null : issue.getIssueTypeObject().getName(),
                issue.getStatusObject() == null ? null : issue.getStatusObject().getName(),
                issue.getCreated(),
                issue.getPriorityObject() == null ? null : issue.getPriorityObject().getName(),
                issue.getSummary(),
                reporter == null ? null : reporter.getDisplayName(),
                assignee == null ? null : assignee.getDisplayName(),
                issue.getIssueTypeObject() == null ? null : issue.getIssueTypeObject().getCompleteIconUrl(),
                issue.getPriorityObject() == null ? null : issue.getPriorityObject().getCompleteIconUrl(),
                issue.getResolutionObject() != null);
    }

    /**
     * Builds basic entries through createIssueEntry, not full ones, in the set's iteration order.
     * A null or empty set gives an empty mutable list, and a null element in the set adds a null
     * entry.
     */
    public List<GenericIssueEntry> createIssueEntries(Set<String> ids) {
        ArrayList<GenericIssueEntry> genericIssueEntries = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return genericIssueEntries;
        }

        for (String id : ids) {
            genericIssueEntries.add(createIssueEntry(id));
        }

        return genericIssueEntries;
    }

}
