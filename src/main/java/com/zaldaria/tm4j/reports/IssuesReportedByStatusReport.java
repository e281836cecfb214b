/*
 * Counts the issues linked to test results, one total per issue status. build runs a TQL query
 * over test results joined to their reported issues and groups by issue id, so each issue appears
 * once. The ids become Longs and go to getReport. getReport wraps each id in an IssueReportDTO and
 * passes the list to the resolver's decorateIssuesAndRemoveDeleted. It then tallies the list by
 * status name, giving one report DTO per status. The where-clause factory is injected or defaults
 * to a new instance.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.IssuesReportedByStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultWithJoinToIssuesReported;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported;
import com.querydsl.core.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class IssuesReportedByStatusReport {

    private final TQLQueryRunner tqlQueryRunner;
    private JiraDependenciesResolver jiraDependenciesResolver;
    private final TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported tqlWhereClauseFactory;


    public IssuesReportedByStatusReport(TQLQueryRunner tqlQueryRunner,
                                        JiraDependenciesResolver jiraDependenciesResolver) {
        // Delegates to the three-argument constructor with a fresh where-clause factory, so both
        // constructors leave every field set.
        this(tqlQueryRunner, jiraDependenciesResolver, new TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported());
    }


    public IssuesReportedByStatusReport(TQLQueryRunner tqlQueryRunner,
                                        JiraDependenciesResolver jiraDependenciesResolver,
                                        TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }


    public List<IssuesReportedByStatusReportDTO> build(String tql) {

        // Grouping by issue id folds the many test results that can link the same issue into one
        // row. For example, three results that all link issue 10 yield a single row, so that issue
        // is counted once in its status.
        List<Tuple> results = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId())
                .from(TQLTables.TEST_RESULT)
                    .join(new TQLJoinBuilderForTestResultWithJoinToIssuesReported())
                    .with(tqlWhereClauseFactory)
                
                .where(tql)
                .groupBy(TQLTables.TRACE_LINK.issueId())
                .execute();

        // Long::valueOf converts each selected id to a Long before the ids become report DTOs.
        return getReport(results.stream()
                .map(t -> t.get(TQLTables.TRACE_LINK.issueId()))
                .map(Long::valueOf)
                .collect(Collectors.toList())
        );

    }


    private List<IssuesReportedByStatusReportDTO> getReport(List<Long> issueIdList) {
        // Keyed by status name; because this is a HashMap, the returned list follows no particular
        // status order.
        Map<String, IssuesReportedByStatusReportDTO> statusToIssueReportMap = new HashMap<>();
        List<IssueReportDTO> issueDTOs = issueIdList.stream()
                .map(issueId -> new IssueReportDTO(issueId.toString()))
                .collect(Collectors.toList());

        // This must run before the tally, because the loop reads getIssueStatus on each DTO and
        // the DTOs were built from bare ids.
        jiraDependenciesResolver.decorateIssuesAndRemoveDeleted(issueDTOs);
        
        issueDTOs.forEach(issueDTO -> {
            String status = issueDTO.getIssueStatus().getName();

            IssuesReportedByStatusReportDTO issuesReportedByStatusReportDTO = statusToIssueReportMap.get(status);
            // The first issue with a given status creates and stores its bucket, and later issues
            // reuse it. Each issue calls increment once on its bucket, so statuses Open, Open,
            // Done give the Open bucket two calls and the Done bucket one.
            if (issuesReportedByStatusReportDTO == null) {
                issuesReportedByStatusReportDTO = new IssuesReportedByStatusReportDTO();
                StatusReportDTO statusReportDTO = new StatusReportDTO();
                statusReportDTO.setName(status);
                issuesReportedByStatusReportDTO.setStatus(statusReportDTO);
                statusToIssueReportMap.put(status, issuesReportedByStatusReportDTO);
            }
            issuesReportedByStatusReportDTO.increment();
        });

        // Copies the map values into a new list; an empty id list gives an empty list.
        return new ArrayList<>(statusToIssueReportMap.values());
    }
}
