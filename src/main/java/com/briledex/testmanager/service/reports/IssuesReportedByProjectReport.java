/*
 * Counts issue links per project for trace links that match a TQL filter, sorted from most to
 * fewest. build runs a single grouped query whose rows map straight into report DTOs. It then
 * passes the project DTOs of those rows to JiraDependenciesResolver before returning the same
 * list.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IssuesReportedByProjectReportDTO;
import com.zaldaria.tm4j.reports.dto.ProjectReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForIssuesReported;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Build the Issues reported by Project report.
 */
@Component
public class IssuesReportedByProjectReport {
    private final TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;

    @Autowired
    public IssuesReportedByProjectReport(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    /**
     * Run this report using the TQL provided as argument.
     *
     * @param tql string containing the TQL
     * @return results list
     */
    public List<IssuesReportedByProjectReportDTO> build(String tql) {
        // Projections.bean fills bean properties by alias, so "id", "project" and "quantity" must
        // match property names on the DTOs. The nested bean carries only the project id.
        QBean<IssuesReportedByProjectReportDTO> projection = Projections.bean(IssuesReportedByProjectReportDTO.class,
                Projections.bean(ProjectReportDTO.class, TQLTables.TEST_CASE.projectId().as("id")).as("project"),
                TQLTables.TRACE_LINK.issueId().count().as("quantity")
        );

        List<IssuesReportedByProjectReportDTO> results = tqlQueryRunner.select(projection)
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported())
                .where(tql)
                .addCondition(TQLTables.TRACE_LINK.issueId().isNotNull())
                .groupBy(TQLTables.TEST_CASE.projectId())
                .orderBy(TQLTables.TRACE_LINK.issueId().count().as("quantity").desc())
                .execute();

        // The query yields only project ids, and the resolver is handed the same project objects
        // that the returned rows hold.
        jiraDependenciesResolver.addProjectNames(results
                .stream()
                .map(r -> r.getProject())
                .collect(Collectors.toList())
        );

        return results;
    }
}
