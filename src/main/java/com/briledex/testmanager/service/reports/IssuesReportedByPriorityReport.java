/*
 * Counts the distinct issues linked to test results that match a TQL filter, grouped by issue
 * priority. build runs a query that returns one row per linked issue id, converts those ids to
 * Long, and passes them to getReport. getReport loads the issues through IssueDAO and tallies them
 * per Priority in a map local to the call. The service keeps no mutable state between calls.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IssuesReportedByPriorityReportDTO;
import com.zaldaria.tm4j.reports.dto.PriorityDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultWithJoinToIssuesReported;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.priority.Priority;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.utils.DTOConverter;
import com.querydsl.core.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Build the Issues reported by Priority report.
 */
@Component
public class IssuesReportedByPriorityReport {
    private final TQLQueryRunner tqlQueryRunner;
    private final IssueDAO issueDAO;

    @Autowired
    public IssuesReportedByPriorityReport(TQLQueryRunner tqlQueryRunner, IssueDAO issueDAO) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.issueDAO = issueDAO;
    }

    /**
     * Run this report using the TQL provided as argument.
     *
     * @param tql string containing the TQL
     * @return results list
     */
    public List<IssuesReportedByPriorityReportDTO> build(String tql) {
        // Grouping by issue id collapses repeated links, so an issue linked from several matching
        // test results is counted once.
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
    private List<IssuesReportedByPriorityReportDTO> getReport(List<Long> issueIdList) {
        // Keyed by the Priority object itself, so grouping relies on its equals and hashCode.
        // HashMap also accepts a null key, so issues with no priority would share one group.
        Map<Priority, IssuesReportedByPriorityReportDTO> priorityToIssueReportMap = new HashMap<>();
        List<Issue> jiraIssueList = issueDAO.getIssuesByIds(issueIdList);

        jiraIssueList.forEach(issue -> {
            Priority priority = issue.getPriority();
            IssuesReportedByPriorityReportDTO issuesReportedByPriorityReportDTO =
                    priorityToIssueReportMap.get(priority);
            // The first issue seen with a priority creates and registers its DTO, and later issues
            // reuse it. For example, three issues at one priority and one at another give two
            // DTOs, incremented three times and once.
            if (issuesReportedByPriorityReportDTO == null) {
                issuesReportedByPriorityReportDTO = new IssuesReportedByPriorityReportDTO();
                PriorityDTO priorityDTO = DTOConverter.priorityToPriorityDTO(priority);
                issuesReportedByPriorityReportDTO.setPriority(priorityDTO);
                priorityToIssueReportMap.put(priority, issuesReportedByPriorityReportDTO);
            }

            issuesReportedByPriorityReportDTO.increment();
        });

        // Built from HashMap values, so the order of the returned rows is unspecified and not
        // sorted by count.
        return new ArrayList<>(priorityToIssueReportMap.values());
    }
}
