/*
 * Reads, creates and deletes links between Jira issues and test cases or test results. On create
 * and delete it records change history and keeps trace links in step through TraceLinksDAO. Reads
 * return maps limited to the requested fields, with defaultFieldMatcher used when no field list is
 * given. Change history is written only when TestCaseEntity carries SaveHistory. The items for one
 * call are collected in a single handler and saved once against the test case of the last link
 * processed.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.SaveHistory;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.model.mapper.rule.LabelsFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestScriptFieldMappingRule;
import com.briledex.testmanager.service.report.SteroidedQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class IssueLinkService {

    /**
     * Used when a caller passes no field list. It limits output to the link's ID and the IDs of
     * its issue, test case and test result.
     */
    private final FieldMatcher defaultFieldMatcher;
    private final ActiveObjects activeObjects;
    private final DTOMapper<IssueLinkEntity, Integer> dtoMapper;
    private final UserManager userManager;
    private final IssueManager issueManager;
    private final TraceLinksDAO traceLinksDAO;

    @Autowired
    public IssueLinkService(@ComponentImport ActiveObjects activeObjects,
                            DTOMapper<IssueLinkEntity, Integer> dtoMapper,
                            @ComponentImport("salUserManager") UserManager userManager,
                            @ComponentImport IssueManager issueManager,
                            TraceLinksDAO traceLinksDAO) {
        this.activeObjects = activeObjects;
        this.dtoMapper = dtoMapper;
        this.userManager = userManager;
        this.issueManager = issueManager;
        this.traceLinksDAO = traceLinksDAO;
        this.defaultFieldMatcher = new FieldMatcher("id,issueId,testCaseId,testResultId");
    }

    /**
     * Returns the links between issueId and test cases that are not archived. When several links
     * point to test cases with the same key, only one per key is kept.
     */
    public List<Map<String, Object>> getTestCaseLinks(String issueId, String fields) {

        // filter out archived test cases
        Query query = new SteroidedQuery(Query
                .select("ID")
                .from(IssueLinkEntity.class)
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestCaseEntity.class, "issueLink.TEST_CASE_ID = testCase.ID")
                .where("issueLink.ISSUE_ID = ? AND issueLink.TEST_CASE_ID IS NOT NULL AND testCase.ARCHIVED = ?",
                        issueId, false)
        ).orderBy("issueLink.ID");

        // Results come back ordered by link ID, and that order decides which duplicate survives
        // below.
        IssueLinkEntity[] issueLinkEntities = activeObjects.find(IssueLinkEntity.class, query);

        // keep one link per test case key
        Map<String, IssueLinkEntity> issueLinksByTestCaseId = new HashMap<String, IssueLinkEntity>();
        // Later entries overwrite earlier ones, so the link with the highest ID per test case key
        // wins. For example, links 3 and 7 to the same key leave only link 7. The result then
        // follows HashMap order, not ID order.
        for (IssueLinkEntity issueLinkEntity : issueLinkEntities) {
            issueLinksByTestCaseId.put(issueLinkEntity.getTestCase().getKey(), issueLinkEntity);
        }

        return new EntityMapper()
                .filter(inferFieldMatcher(fields))
                .mapAll(issueLinksByTestCaseId.values().toArray(new IssueLinkEntity[0]),
                        new TestScriptFieldMappingRule(), new LabelsFieldMappingRule());
    }

    /**
     * Unlike getTestCaseLinks, this does not filter out archived items or remove duplicates, and
     * it applies no extra mapping rules.
     */
    public List<Map<String, Object>> getTestResultLinks(String id, String fields) {
        IssueLinkEntity[] issueLinkEntities = activeObjects.find(IssueLinkEntity.class,
                Query.select().where("ISSUE_ID = ? AND TEST_RESULT_ID IS NOT NULL", id));
        return new EntityMapper()
                .filter(inferFieldMatcher(fields))
                .mapAll(issueLinkEntities);
    }

    /**
     * Builds one link entity per input map and returns a {"id": ...} map for each, in input order.
     * It then adds one history item per link. The history is saved once, attributed to the current
     * user and to the test case of the last link in the list. Finally, it creates trace links for
     * all the new links.
     */
    public List<Map<String, Object>> createIssueLinks(List<Map<String, Object>> issueLinksFields) {
        ArrayList<Map<String, Object>> createdIds = new ArrayList<Map<String, Object>>();
        ArrayList<IssueLinkEntity> issueLinksEntities = new ArrayList<IssueLinkEntity>();

        ChangeHistoryHandler handler = null;

        if (TestCaseEntity.class.isAnnotationPresent(SaveHistory.class)) {
            handler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.ISSUE);
        }

        // Overwritten on each pass, so after the loop it holds the last link's test case, or null
        // if that link has no test case.
        TestCaseEntity testCase = null;

        for (Map<String, Object> issueLinksField : issueLinksFields) {
            final IssueLinkEntity issueLinkEntity = dtoMapper.mapFields(IssueLinkEntity.class, issueLinksField);
            issueLinksEntities.add(issueLinkEntity);
            testCase = issueLinkEntity.getTestCase();

            createdIds.add(new HashMap<String, Object>() {{
                put("id", issueLinkEntity.getID());
            }});

            // An "added" item, with no old value and the issue key as the new value.
            addChangeHistoryItem(handler, issueLinkEntity.getTestCase(), issueLinkEntity.getIssueId(), false);
        }

        if (testCase != null) {
            handler.saveChangeHistory(
                    ChangeHistoryEntity.HistorySource.TEST_CASE,
                    getUserKey(),
                    testCase
            );
        }

        // Runs after all links exist, so every new link has an ID when its trace links are
        // created.
        traceLinksDAO.createAllTraceLinksForIssueLinks(issueLinksEntities.toArray(new IssueLinkEntity[0]));

        return createdIds;
    }

    /**
     * Loads the links by ID and records a "removed" history item for each one. The history is
     * saved once against the last link's test case. Trace links are deleted before the links
     * themselves, so no trace link is left pointing at a removed link.
     */
    public void deleteIssueLinks(List<Integer> ids) {
        IssueLinkEntity[] issueLinkEntities = activeObjects.get(IssueLinkEntity.class, ids.toArray(new Integer[0]));

        ChangeHistoryHandler handler = null;

        if (TestCaseEntity.class.isAnnotationPresent(SaveHistory.class)) {
            handler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.ISSUE);
        }

        TestCaseEntity testCase = null;

        for (IssueLinkEntity issueLink : issueLinkEntities) {
            testCase = issueLink.getTestCase();
            addChangeHistoryItem(handler, issueLink.getTestCase(), issueLink.getIssueId(), true);
        }

        if(testCase != null) {
            handler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_CASE, getUserKey(), testCase);
        }

        traceLinksDAO.deleteAllTraceLinksForIssueLinks(issueLinkEntities);
        activeObjects.delete(issueLinkEntities);
    }

    /**
     * Does nothing when history is switched off (handler is null) or the link has no test case.
     * The issue ID string is turned into a Long to fetch the issue, and the item stores the issue
     * key, not the ID. Deletions fill only the old value and additions fill only the new value.
     */
    private void addChangeHistoryItem(ChangeHistoryHandler handler, TestCaseEntity testCase, String issueId, boolean isDeletion) {
        if (handler != null && testCase != null) {
            MutableIssue issue = issueManager.getIssueObject(Long.valueOf(issueId));
            if (isDeletion) {
                handler.addNewHistoryItem(ChangeHistoryEntity.HistoryType.ISSUE.name(), issue.getKey(), null);
            } else {
                handler.addNewHistoryItem(ChangeHistoryEntity.HistoryType.ISSUE.name(), null, issue.getKey());
            }
        }
    }

    private String getUserKey() {
        return userManager.getRemoteUser().getUserKey().toString();
    }

    /**
     * A null field list falls back to the default matcher. Any other value is parsed as a new
     * field list on each call.
     */
    private FieldMatcher inferFieldMatcher(String fields) {
        return fields == null ? defaultFieldMatcher : new FieldMatcher(fields);
    }
}
