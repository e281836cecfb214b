/*
 * Ranks epics by the number of issues reported against tests that cover their issues. A coverage
 * query, like the one in IssuesReportedByCoverageReport but with no row limit, counts the reported
 * issues per covered issue. The epics of each covered issue are then fetched through IssueDAO, and
 * the counts are summed per epic. Epic keys are filled in through JiraDependenciesResolver, and
 * only the 25 largest epics are returned.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.IssuesReportedByCoverageReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForIssuesReportedByCoverage;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToCoverage;
import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssuesReportedByEpicReport {

    private final TQLQueryRunner tqlQueryRunner;

    private final JiraDependenciesResolver jiraDependenciesResolver;

    private final IssueDAO issueDAO;

    @Autowired
    public IssuesReportedByEpicReport(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver,
            IssueDAO issueDAO) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.issueDAO = issueDAO;
    }

    /**
     * The cap of 25 is applied after grouping rather than in the query, because the rank of a
     * covered issue says nothing about its epic's total.
     */
    public List<IssuesReportedByCoverageReportDTO> build(String tql) {

        QBean<IssuesReportedByCoverageReportDTO> projection = Projections.bean(IssuesReportedByCoverageReportDTO.class,
                Projections.bean(IssueReportDTO.class, TQLTables.TRACE_LINK.issueId().as("id")).as("issue"),
                TQLTables.TRACE_LINK_ISSUE_REPORTED.issueId().count().as("quantity"));

        // Only issue ids are projected and grouped; the condition that TRACE_LINK.issueId is not
        // null leaves out page and web link coverage.
        List<IssuesReportedByCoverageReportDTO> results = tqlQueryRunner
                .select(projection)
                .from(TQLTables.TRACE_LINK_ISSUE_REPORTED)
                .join(new TQLJoinBuilderForIssuesReportedByCoverage())
                .with(new TQLWhereClauseFactoryForTestResultWithJoinToCoverage())
                .addCondition(TQLTables.TRACE_LINK.issueId().isNotNull())
                .addCondition(TQLTables.TRACE_LINK_TYPE.systemKey().eq(TraceLinkTypeEntity.SystemKey.COVERAGE.toString()))
                .where(tql)
                .groupBy(TQLTables.TRACE_LINK.issueId())
                .orderBy(TQLTables.TRACE_LINK_ISSUE_REPORTED.issueId().count().as("quantity").desc())
                .execute();

        List<IssuesReportedByCoverageReportDTO> resultsGroupedByEpic = groupEpics(results);
        return resultsGroupedByEpic.stream().limit(25).collect(Collectors.toList());
    }

    private List<IssuesReportedByCoverageReportDTO> groupEpics(List<IssuesReportedByCoverageReportDTO> results) {
        // Keys are epic DTOs built fresh for each result, so grouping depends on IssueReportDTO
        // equality between two DTOs made from the same epic.
        Map<IssueReportDTO, List<IssuesReportedByCoverageReportDTO>> resultsGroupedByEpic = new HashMap<>();
        results.stream().forEach(result -> {
            // An issue in two epics adds its count to both; an issue with no epic is left out of
            // the report.
            List<Issue> epicsByIssueId = getEpicsByIssueId(result.getIssue().getId());
            epicsByIssueId.forEach(epic -> addResultToEpic(resultsGroupedByEpic, result, epic));
        });

        // Returns early with an empty list when no result had an epic.
        if (resultsGroupedByEpic.isEmpty()) {
            return new ArrayList<>();
        }

        // Summed counts are sorted highest first. If issues A (3) and B (2) are in epic E and A is
        // also in epic F, the order is E with 5, then F with 3.
        List<IssuesReportedByCoverageReportDTO> resultsByEpics = resultsGroupedByEpic.keySet().stream()
                .map(issue -> createForIssue(issue, resultsGroupedByEpic.get(issue)))
                .sorted((a, b) -> Long.compare(b.getQuantity(), a.getQuantity()))
                .collect(Collectors.toList());

        jiraDependenciesResolver.addIssueKeys(resultsByEpics.stream().map(r -> r.getIssue()).collect(Collectors.toList()));

        return resultsByEpics;
    }

    private void addResultToEpic(Map<IssueReportDTO, List<IssuesReportedByCoverageReportDTO>> resultsGroupedByEpic,
            IssuesReportedByCoverageReportDTO result, Issue epic) {
        IssueReportDTO epicIssueReportDTO = new IssueReportDTO();
        epicIssueReportDTO.setKey(epic.getKey());
        // The epic's numeric id is stored as a string, matching the id type of the DTOs from the
        // query.
        epicIssueReportDTO.setId(String.valueOf(epic.getId()));
        if (resultsGroupedByEpic.containsKey(epicIssueReportDTO)) {
            resultsGroupedByEpic.get(epicIssueReportDTO).add(result);
        } else {
            resultsGroupedByEpic.put(epicIssueReportDTO, new ArrayList<IssuesReportedByCoverageReportDTO>() {{
                add(result);
            }});
        }
    }

    private List<Issue> getEpicsByIssueId(String issueId) {
        // Long.valueOf throws NumberFormatException if the id is not a decimal number.
        return issueDAO.getEpicsByIssueId(Long.valueOf(issueId));
    }

    private IssuesReportedByCoverageReportDTO createForIssue(IssueReportDTO issue, List<IssuesReportedByCoverageReportDTO> results) {
        IssuesReportedByCoverageReportDTO dto = new IssuesReportedByCoverageReportDTO();
        dto.setIssue(issue);
        // Only issue and quantity are set; the quantity is the epic's total over its grouped
        // results.
        dto.setQuantity(results.stream().collect(Collectors.summingLong(o -> o.getQuantity())));
        return dto;
    }
}
