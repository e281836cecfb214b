/*
 * Turns the issue keys on an imported test case into issue-link entities, then ties them to the
 * saved test case. create wires the dependencies. build resolves keys to issue ids, records
 * unknown keys as parsing errors and creates one link entity per id. save attaches each entity to
 * the test case and then creates trace links. build must run before save, because save iterates
 * the list that build sets up.
 */
package com.briledex.testmanager.importer.kanoahtests;

import com.zaldaria.atm.fileimporter.elements.ErrorMessage;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.ImportResults;
import com.zaldaria.atm.fileimporter.elements.IssueElement;
import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.java.ao.DBParam;

public class IssueLinksBuilder {
    private ActiveObjects activeObjects;
    private IssueManager issueManager;
    private ImportConfig importConfig;
    private final HashMap<String, MutableIssue> issueCache = new HashMap<>();
    private List<IssueLinkEntity> issueLinkEntities;
    private TraceLinksDAO traceLinksDAO;

    private IssueLinksBuilder() {
    }

    public static IssueLinksBuilder create(ActiveObjects ao, IssueManager im, ImportConfig importConfig) {
        IssueLinksBuilder builder = new IssueLinksBuilder();
        builder.traceLinksDAO = new TraceLinksDAO(ao, null, null);
        builder.activeObjects = ao;
        builder.issueManager = im;
        builder.importConfig = importConfig;
        return builder;
    }

    public IssueLinksBuilder build(TestCaseElement testCaseElement, ImportResults importResults) {
        // The list is reset on every call, so when issue-link import is disabled save gets an
        // empty list.
        issueLinkEntities = new ArrayList<>();
        if (!importConfig.importIssueLinks) {
            return this;
        }

        // The set drops duplicate keys but keeps their first-seen order, so keys A, B, A yield two
        // links, not three.
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (IssueElement issue : testCaseElement.getIssues()) {
            keys.add(issue.getKey());
        }

        List<Long> issueIds = new ArrayList<>();

        for (String issueKey : keys) {
            MutableIssue issue;
            if (issueCache.containsKey(issueKey)) {
                issue = issueCache.get(issueKey);
            } else {
                issue = issueManager.getIssueByCurrentKey(issueKey);
            }
            if (issue == null) {
                // A key that resolves to no issue is reported under "coverage" and skipped, while
                // the other keys still get links.
                importResults.addParsingError("coverage", issueKey, ErrorMessage.INVALID_ISSUE_KEY);
                continue;
            }

            issueIds.add(issue.getId());
        }

        for (Long issueId : issueIds) {
            // Each entity is created with only the issue id, and save sets its test case later.
            IssueLinkEntity issueLinkEntity = activeObjects.create(IssueLinkEntity.class,
                    new DBParam("ISSUE_ID", issueId.toString())
            );
            issueLinkEntities.add(issueLinkEntity);
        }
        return this;
    }

    public void save(TestCaseEntity testCaseEntity) {
        for (IssueLinkEntity issueLinkEntity : issueLinkEntities) {
            issueLinkEntity.setTestCase(testCaseEntity);
            issueLinkEntity.save();
        }
        // Trace links are created only after every entity has been saved with its test case.
        traceLinksDAO.createAllTraceLinksForIssueLinks(
                issueLinkEntities.toArray(new IssueLinkEntity[0])
        );
    }

}
