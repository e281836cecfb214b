/*
 * Counts the distinct issues linked to test results matching a TQL filter, grouped by each issue's
 * reporter. build collects the linked issue ids from a query grouped by id, converts them to Long,
 * and passes them to getReport. getReport loads the issues via IssueDAO and tallies them per
 * reporter key in a map local to the call.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IssuesReportedByTesterReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultWithJoinToIssuesReported;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.briledex.testmanager.dao.IssueDAO;
import com.querydsl.core.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Build the Issues reported by Tester report.
 */
@Component
public class IssuesReportedByTesterReport {
    private final TQLQueryRunner tqlQueryRunner;
    private final IssueDAO issueDAO;

    @Autowired
    public IssuesReportedByTesterReport(TQLQueryRunner tqlQueryRunner, IssueDAO issueDAO) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.issueDAO = issueDAO;
    }

    /**
     * Run this report using the TQL provided as argument.
     *
     * @param tql string containing the TQL
     * @return results list
     */
    public List<IssuesReportedByTesterReportDTO> build(String tql) {
        // Grouping by issue id means each issue is loaded and counted once, even when several
        // matching results link to it.
        List<Tuple> results = tqlQueryRunner.select(TQLTables.TRACE_LINK.issueId())
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResultWithJoinToIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported()).where(tql)
                .groupBy(TQLTables.TRACE_LINK.issueId())
                .execute();

        return getReport(results.stream()
                .map(t -> t.get(TQLTables.TRACE_LINK.issueId()))
                .map(Long::valueOf)
                .collect(Collectors.toList())
        );
    }

    /**
     * Take the Issue Id List and return the entire report object.
     *
     * @param issueIdList Id List
     * @return result
     */
    private List<IssuesReportedByTesterReportDTO> getReport(List<Long> issueIdList) {
        // Keyed by the user key string rather than the ApplicationUser object, so separate user
        // objects with the same key share one row.
        Map<String, IssuesReportedByTesterReportDTO> usertToIssuesReport = new HashMap<>();
        List<Issue> jiraIssueList = issueDAO.getIssuesByIds(issueIdList);

        jiraIssueList.forEach(issue -> {
            // Issues without a reporter are skipped.
            ApplicationUser jiraUser = issue.getReporterUser();
            if (jiraUser == null) {
                // Inside the forEach lambda, this return only moves on to the next issue.
                return;
            }
            String userKey = jiraUser.getKey();
            IssuesReportedByTesterReportDTO issuesReportedByTesterReportDTO =
                    usertToIssuesReport.get(userKey);
            // The first issue seen for a reporter creates the row and fills its tester in place
            // with that user's display name and key, and later issues reuse it. For example, users
            // with three and one reported issues give two rows with counts three and one.
            if (issuesReportedByTesterReportDTO == null) {
                issuesReportedByTesterReportDTO = new IssuesReportedByTesterReportDTO();
                UserReportDTO tester = issuesReportedByTesterReportDTO.getTester();
                tester.setName(jiraUser.getDisplayName());
                tester.setKey(userKey);
                usertToIssuesReport.put(userKey, issuesReportedByTesterReportDTO);
            }

            issuesReportedByTesterReportDTO.increment();
        });

        // HashMap values come back in no defined order, so the rows are not sorted by count.
        return new ArrayList<>(usertToIssuesReport.values());
    }
}
