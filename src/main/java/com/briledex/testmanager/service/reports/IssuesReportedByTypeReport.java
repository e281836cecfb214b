/*
 * Counts the distinct issues linked to test results matching a TQL filter, grouped by issue type.
 * build gathers the linked issue ids from a query grouped by id, converts them to Long, and passes
 * them to getReport. getReport loads the issues via IssueDAO and tallies them per translated type
 * name in a map local to the call.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IssueTypeDTO;
import com.zaldaria.tm4j.reports.dto.IssuesReportedByTypeReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultWithJoinToIssuesReported;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported;
import com.atlassian.jira.issue.Issue;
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
 * Build the Issues reported by Type report.
 */
@Component
public class IssuesReportedByTypeReport {
    private final TQLQueryRunner tqlQueryRunner;
    private final IssueDAO issueDAO;

    @Autowired
    public IssuesReportedByTypeReport(TQLQueryRunner tqlQueryRunner, IssueDAO issueDAO) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.issueDAO = issueDAO;
    }

    /**
     * Run this report using the TQL provided as argument.
     *
     * @param tql string containing the TQL
     * @return results list
     */
    public List<IssuesReportedByTypeReportDTO> build(String tql) {
        // Grouping by issue id ensures each issue appears once in the id list, so an issue linked
        // from several results is counted once.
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
    private List<IssuesReportedByTypeReportDTO> getReport(List<Long> issueIdList) {
        // Keyed by the translated type name, so distinct issue types that share a translated name
        // are merged into one row.
        Map<String, IssuesReportedByTypeReportDTO> typeToIssueReportMap = new HashMap<>();
        List<Issue> jiraIssueList = issueDAO.getIssuesByIds(issueIdList);

        jiraIssueList.forEach(issue -> {
            String issueTYpe = issue.getIssueType().getNameTranslation();
            IssuesReportedByTypeReportDTO issuesReportedByTypeReportDTO =
                    typeToIssueReportMap.get(issueTYpe);

            // The first issue of a type creates a DTO whose IssueTypeDTO carries only the name,
            // and later issues with that name reuse it. For example, two issues of one type and
            // one of another give two rows counting two and one.
            if (issuesReportedByTypeReportDTO == null) {
                issuesReportedByTypeReportDTO = new IssuesReportedByTypeReportDTO();
                IssueTypeDTO issueTypeDTO = new IssueTypeDTO();
                issueTypeDTO.setName(issueTYpe);
                issuesReportedByTypeReportDTO.setType(issueTypeDTO);
                typeToIssueReportMap.put(issueTYpe, issuesReportedByTypeReportDTO);
            }

            issuesReportedByTypeReportDTO.increment();
        });

        // Row order follows the HashMap and is unspecified, and rows are not sorted by count.
        return new ArrayList<>(typeToIssueReportMap.values());
    }
}
