/*
 * Finds the Jira issues linked to test results through trace-link rows, and answers epic-story
 * link questions through the Jira issue and link managers. Each trace-link lookup runs the same
 * pipeline. A Querydsl query loads TraceLinkDTOs, and decorateWithJiraIssues attaches the loaded
 * Issue to each row. removeTraceLinksWithDeletedIssues then drops rows whose issue was not
 * returned, and a grouping step maps result ids to issue lists. This order matters: grouping
 * before the removal step would put null entries into the lists. The remaining methods fetch
 * issues by key or id, or follow epic-story links in either direction.
 */
package com.briledex.testmanager.dao;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.service.model.tracelink.TraceLinkDTO;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.querydsl.core.types.Projections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.HashedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssueDAO {
    /**
     * Matched with a case-sensitive equals against the link type name to pick epic-story links out
     * of all of an issue's links.
     */
    public static final String EPIC_STORY_ISSUE_LINK_TYPE = "Epic-Story Link";

    private final DatabaseAccessor databaseAccessor;
    private final IssueManager issueManager;
    private final IssueLinkManager issueLinkManager;

    @Autowired
    public IssueDAO(DatabaseAccessor databaseAccessor,
                    @ComponentImport IssueManager issueManager,
                    @ComponentImport IssueLinkManager issueLinkManager) {
        this.databaseAccessor = Objects.requireNonNull(databaseAccessor);
        this.issueManager = issueManager;
        this.issueLinkManager = issueLinkManager;
    }

    /**
     * Through a left join, a link matches if it points at the test result directly or at a test
     * script result whose test result is in the list. The projection also fills
     * testResultIdFromTestScript, but grouping below keys only on testResultId.
     */
    @SuppressWarnings("unchecked")
    public Map<Number, List<Issue>> getAllIssuesReported(List<Number> testResultIds) {
        List<TraceLinkDTO> testResultTraceLinks = databaseAccessor.run(connection ->
                connection.select(Projections.bean(
                        TraceLinkDTO.class,
                        TQLTables.TRACE_LINK.issueId().as("issueId"),
                        TQLTables.TRACE_LINK.testResultId().as("testResultId"),
                        TQLTables.TEST_SCRIPT_RESULT.testResultId().as("testResultIdFromTestScript")
                ))
                        .from(TQLTables.TRACE_LINK)
                        .where(TQLTables.TRACE_LINK.issueId().isNotNull())
                        .where(TQLTables.TRACE_LINK.testResultId().in(testResultIds).or(TQLTables.TEST_SCRIPT_RESULT.testResultId().in(testResultIds)))
                        .leftJoin(TQLTables.TRACE_LINK.testScriptResult(), TQLTables.TEST_SCRIPT_RESULT)
                        .fetch());

        decorateWithJiraIssues(testResultTraceLinks);
        removeTraceLinksWithDeletedIssues(testResultTraceLinks);

        return groupJiraIssuesByTestResult(testResultTraceLinks);
    }

    @SuppressWarnings("unchecked")
    public Map<Number, List<Issue>> getIssuesReportedDuringTestingByTestResultIds(List<Number> testResultIds) {
        // Selects only links with no test script result, meaning links attached to the test result
        // itself. QueryUtils.findUsingPartitionFunction hands this function lists of ids and
        // returns a list of rows.
        Function<List<?>, List<?>> findTraceLinksFunction = ids ->
                databaseAccessor.run(connection -> connection.select(Projections.bean(TraceLinkDTO.class,
                        TQLTables.TRACE_LINK.issueId().as("issueId"),
                        TQLTables.TRACE_LINK.testResultId().as("testResultId")

                ))
                        .from(TQLTables.TRACE_LINK)
                        .where(TQLTables.TRACE_LINK.issueId().isNotNull())
                        .where(TQLTables.TRACE_LINK.testResultId().in(ids).and(TQLTables.TRACE_LINK.testScriptResultId().isNull()))
                        .fetch());
        // The partition helper works on wildcard lists, so the rows are cast back, which is why
        // the method suppresses unchecked warnings.
        List<TraceLinkDTO> testResultTraceLinks = (List<TraceLinkDTO>) QueryUtils.findUsingPartitionFunction(findTraceLinksFunction, testResultIds);

        decorateWithJiraIssues(testResultTraceLinks);
        removeTraceLinksWithDeletedIssues(testResultTraceLinks);

        return groupJiraIssuesByTestResult(testResultTraceLinks);
    }

    @SuppressWarnings("unchecked")
    public Map<Number, List<Issue>> getIssuesReportedDuringTestingByTestScriptResultIds(List<Number> testResultIds) {
        // The ids are matched against the test result id column, and only links with a script
        // result are kept. The resulting map is keyed by script result id. For example, a link
        // with issue 7, result 3 and script result 11 gives {11:[issue 7]}.
        Function<List<?>, List<?>> findTraceLinksFunction = ids ->
                databaseAccessor.run(connection -> connection.select(Projections.bean(TraceLinkDTO.class,
                        TQLTables.TRACE_LINK.issueId().as("issueId"),
                        TQLTables.TRACE_LINK.testScriptResultId().as("testScriptResultId")

                ))
                        .from(TQLTables.TRACE_LINK)
                        .where(TQLTables.TRACE_LINK.issueId().isNotNull())
                        .where(TQLTables.TRACE_LINK.testResultId().in(ids).and(TQLTables.TRACE_LINK.testScriptResultId().isNotNull()))
                        .fetch());
        List<TraceLinkDTO> testResultTraceLinks = (List<TraceLinkDTO>) QueryUtils.findUsingPartitionFunction(findTraceLinksFunction, testResultIds);

        decorateWithJiraIssues(testResultTraceLinks);
        removeTraceLinksWithDeletedIssues(testResultTraceLinks);

        return groupJiraIssuesByTestScriptResult(testResultTraceLinks);
    }

    /**
     * Keys that getIssueByCurrentKey cannot resolve come back null and are filtered out, so the
     * list can be shorter than keys while keeping their order.
     */
    public List<MutableIssue> getIssuesByKeys(List<String> keys) {
        return keys.stream()
                .map(issueKey -> issueManager.getIssueByCurrentKey(issueKey))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Follows the epic-story outward links of each epic found and returns their destination
     * issues. An issue linked from two listed epics appears twice, since nothing removes
     * duplicates.
     */
    public List<Issue> getIssuesInEpicsBysKeys(List<String> epicKeys) {
        List<MutableIssue> epics = epicKeys.stream().map(issueKey -> issueManager.getIssueByCurrentKey(issueKey)).filter(Objects::nonNull).collect(Collectors.toList());
        return epics.stream()
                .map(epic -> issueLinkManager.getOutwardLinks(epic.getId()))
                .flatMap(issueLinks -> issueLinks.stream())
                .filter(issueLink -> isEpicStoryIssueLinkType(issueLink))
                .map(issueLink -> issueLink.getDestinationObject())
                .collect(Collectors.toList());
    }

    private boolean isEpicStoryIssueLinkType(IssueLink issueLink) {
        return issueLink.getIssueLinkType().getName().equals(EPIC_STORY_ISSUE_LINK_TYPE);
    }

    /**
     * The reverse direction: inward epic-story links to this issue, returning their source issues,
     * which are the epics.
     */
    public List<Issue> getEpicsByIssueId(Long issueId) {
        return issueLinkManager.getInwardLinks(issueId)
                .stream()
                .filter(issueLink -> isEpicStoryIssueLinkType(issueLink))
                .map(issueLink -> issueLink.getSourceObject())
                .collect(Collectors.toList());
    }

    /**
     * Matches are collected first and removed afterwards, because removing from the list while
     * streaming it would throw ConcurrentModificationException.
     */
    private void removeTraceLinksWithDeletedIssues(List<TraceLinkDTO> testResultTraceLinks) {
        List<TraceLinkDTO> traceLinksWithDeletedIssues = testResultTraceLinks.stream()
                .filter(traceLinkDTO -> traceLinkDTO.getIssue() == null)
                .collect(Collectors.toList());
        for (TraceLinkDTO traceLinkWithDeletedIssue : traceLinksWithDeletedIssues) {
            testResultTraceLinks.remove(traceLinkWithDeletedIssue);
        }
    }

    /**
     * Distinct ids let each issue be fetched once, in a single batch call. Each returned issue is
     * then compared with every link, so the cost grows with issues times links. Links whose issue
     * is not returned keep a null issue, and the removal step relies on that.
     */
    private void decorateWithJiraIssues(List<TraceLinkDTO> traceLinks) {
        List<Long> issueIds = traceLinks.stream()
                .map(TraceLinkDTO::getIssueIdAsNumber)
                .distinct()
                .collect(Collectors.toList());

        List<Issue> jiraIssues = issueManager.getIssueObjects(issueIds);

        for (Issue jiraIssue : jiraIssues) {
            List<TraceLinkDTO> traceLinksWithJiraIssue = traceLinks.stream().filter(traceLink -> traceLink.getIssueIdAsNumber().equals(jiraIssue.getId())).collect(Collectors.toList());
            for (TraceLinkDTO traceLink : traceLinksWithJiraIssue) {
                traceLink.setIssue(jiraIssue);
            }
        }
    }

    /**
     * A result with several links gets all their issues in link order. If two links point to the
     * same issue, that issue appears twice.
     */
    private Map<Number, List<Issue>> groupJiraIssuesByTestResult(List<TraceLinkDTO> testResultTraceLinks) {
        Map<Number, List<Issue>> issuesByTestResult = new HashedMap();

        //group issues by test result
        for (TraceLinkDTO traceLinkDTO : testResultTraceLinks) {
            if (!issuesByTestResult.containsKey(traceLinkDTO.getTestResultId())) {
                issuesByTestResult.put(traceLinkDTO.getTestResultId(), new ArrayList<>());
            }
            issuesByTestResult.get(traceLinkDTO.getTestResultId()).add(traceLinkDTO.getIssue());
        }

        return issuesByTestResult;
    }

    /**
     * Works the same way as groupJiraIssuesByTestResult, but keys on the test script result id.
     */
    private Map<Number, List<Issue>> groupJiraIssuesByTestScriptResult(List<TraceLinkDTO> testScriptResultTraceLinks) {
        Map<Number, List<Issue>> issuesByTestResult = new HashedMap();

        //group issues by test script result
        for (TraceLinkDTO traceLinkDTO : testScriptResultTraceLinks) {
            if (!issuesByTestResult.containsKey(traceLinkDTO.getTestScriptResultId())) {
                issuesByTestResult.put(traceLinkDTO.getTestScriptResultId(), new ArrayList<>());
            }
            issuesByTestResult.get(traceLinkDTO.getTestScriptResultId()).add(traceLinkDTO.getIssue());
        }

        return issuesByTestResult;
    }

    /**
     * Duplicate ids are removed before the lookup, so the list may be shorter than issueIds.
     */
    public List<Issue> getIssuesByIds(List<Long> issueIds) {
        return issueManager.getIssueObjects(issueIds.stream().distinct().collect(Collectors.toList()));
    }

    /**
     * Returns null when the id does not resolve to an issue.
     */
    public Issue getIssueById(Long issueId) {
        List<Issue> issuesByIds = getIssuesByIds(Collections.singletonList(issueId));
        if (issuesByIds.isEmpty()) {
            return null;
        }
        return issuesByIds.get(0);
    }


}
