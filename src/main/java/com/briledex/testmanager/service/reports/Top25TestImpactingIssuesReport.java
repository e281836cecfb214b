/*
 * Finds the Jira issues that affect the most test cases among the test results matching a TQL
 * string. The query groups trace links by issue id and counts distinct test case keys. Each row is
 * then filled in from Jira, and rows whose issue is not found are dropped. The rest are ordered by
 * test case count with priority as the tie-break, and at most 10 are returned.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IssueImpactingTestCaseDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultWithJoinToIssuesReported;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.briledex.testmanager.dao.IssueDAO;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static java.util.Comparator.comparing;
import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsLast;
import static java.util.stream.Collectors.toList;

@Component
public class Top25TestImpactingIssuesReport {
    private final TQLQueryRunner tqlQueryRunner;
    private final IssueDAO issueDAO;

    @Autowired
    public Top25TestImpactingIssuesReport(TQLQueryRunner tqlQueryRunner,
                                          IssueDAO issueDAO) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.issueDAO = issueDAO;
    }

    public List<IssueImpactingTestCaseDTO> build(String tql) {

        // Yields one row per issue id, with the number of distinct test cases linked through it.
        QBean<IssueImpactingTestCaseDTO> projection = Projections.bean(IssueImpactingTestCaseDTO.class,
                TEST_CASE.key().countDistinct().as("numberOfTestCases"),
                TRACE_LINK.issueId().as("issueId"));

        // The 30-row window is taken in order of affected test cases, highest first. The
        // later sorting only sees these 30 rows.
        List<IssueImpactingTestCaseDTO> results = tqlQueryRunner.select(projection)
                .from(TEST_RESULT)
                .join(new TQLJoinBuilderForTestResultWithJoinToIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported())
                .where(tql)
                .groupBy(TRACE_LINK.issueId())
                .orderBy(TEST_CASE.key().countDistinct().desc())
                .offset(0)
                .limit(30)
                .execute();

        // Fills each row from its Jira issue. Reporter, assignee, priority and status are each
        // optional, and their fields stay unset when absent.
        results.forEach(issue -> {
            Issue jiraIssue = issueDAO.getIssueById(Long.valueOf(issue.getIssueId()));
            // An issue that is not found leaves the row's key null, which the filter below uses to
            // drop it.
            if (jiraIssue != null) {
                ApplicationUser reporter = jiraIssue.getReporter();
                if (reporter != null) {
                    issue.setReportedBy(reporter.getDisplayName());
                }

                ApplicationUser assignee = jiraIssue.getAssignee();
                if (assignee != null) {
                    issue.setAssignedTo(assignee.getDisplayName());
                }

                issue.setKey(jiraIssue.getKey());
                issue.setSummary(jiraIssue.getSummary());

                Priority priority = jiraIssue.getPriority();
                if (priority != null) {
                    issue.setPriorityIcon(priority.getIconUrl());
                    issue.setPrioritySequence(priority.getSequence());
                }

                Status status = jiraIssue.getStatus();
                if (status != null) {
                    issue.setStatus(status.getNameTranslation());
                }
            }
        });

        List<IssueImpactingTestCaseDTO> activeIssues = results.stream()
                .filter(issue -> issue.getKey() != null)
                .collect(toList());

        // List.sort is stable, so sorting by priority first and then by test case count descending
        // orders rows by count. Ties keep priority order, with the lower sequence first and a
        // missing priority last. For example, A (5 cases, sequence 3), B (5, sequence 1) and C (7,
        // no priority) come out as C, B, A.
        activeIssues.sort(comparing(IssueImpactingTestCaseDTO::getPrioritySequence, nullsLast(naturalOrder())));
        activeIssues.sort(comparing(IssueImpactingTestCaseDTO::getNumberOfTestCases).reversed());

        // Returns at most 10 of the remaining rows.
        return activeIssues.stream().limit(10).collect(toList());
    }
}
