/*
 * Counts the issues reported against test results, grouped by the coverage target of those
 * results: an issue, a web link or a linked page reached through a coverage trace link. The
 * caller's TQL string filters the query, which is also restricted to coverage links and to
 * non-null reported issues. After execution the rows are enriched in place. Issue keys are added
 * and rows whose issue has no key are removed; then page titles are added and rows whose page has
 * no title are removed.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.ConfluencePageReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.IssuesReportedByCoverageReportDTO;
import com.zaldaria.tm4j.reports.dto.WebLinkReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForIssuesReportedByCoverage;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToCoverage;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssuesReportedByCoverageReport {

    private final TQLQueryRunner tqlQueryRunner;

    private final JiraDependenciesResolver jiraDependenciesResolver;

    @Autowired
    public IssuesReportedByCoverageReport(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    /**
     * isHeatmap is unboxed to choose the limit: true keeps only the 25 highest counts, and false
     * passes null to limit.
     */
    public List<IssuesReportedByCoverageReportDTO> build(String tql, Boolean isHeatmap) {

        // The names given by as() must match the DTO bean properties: pageId, url, description, id
        // and quantity. Quantity counts the non-null reported issue ids in each group.
        QBean<IssuesReportedByCoverageReportDTO> projection = Projections.bean(IssuesReportedByCoverageReportDTO.class,
                Projections.bean(ConfluencePageReportDTO.class, TQLTables.TRACE_LINK.confluencePageId().as("pageId")).as("confluencePage"),
                Projections.bean(WebLinkReportDTO.class, TQLTables.TRACE_LINK.url().as("url"), TQLTables.TRACE_LINK.urlDescription().as("description")).as("webLink"),
                Projections.bean(IssueReportDTO.class, TQLTables.TRACE_LINK.issueId().as("id")).as("issue"),
                TQLTables.TRACE_LINK_ISSUE_REPORTED.issueId().count().as("quantity"));

        // Grouping by all four target columns gives one row per distinct coverage target, ordered
        // by its count with the highest first.
        List<IssuesReportedByCoverageReportDTO> results = tqlQueryRunner
                .select(projection)
                .from(TQLTables.TRACE_LINK_ISSUE_REPORTED)
                .join(new TQLJoinBuilderForIssuesReportedByCoverage())
                .with(new TQLWhereClauseFactoryForTestResultWithJoinToCoverage())
                .where(tql)
                .addCondition(TQLTables.TRACE_LINK_ISSUE_REPORTED.issueId().isNotNull())
                .addCondition(TQLTables.TRACE_LINK_TYPE.systemKey().eq(TraceLinkTypeEntity.SystemKey.COVERAGE.toString()))
                .groupBy(TQLTables.TRACE_LINK.confluencePageId(), TQLTables.TRACE_LINK.url(), TQLTables.TRACE_LINK.issueId(), TQLTables.TRACE_LINK.urlDescription())
                .orderBy(TQLTables.TRACE_LINK_ISSUE_REPORTED.issueId().count().as("quantity").desc())
                .limit(isHeatmap ? 25 : null)
                .execute();

        // Issue keys are resolved before page names, so rows dropped for a missing issue key are
        // never looked up as pages.
        resolveIssueKeys(results);
        resolveConfluencePageNames(results);

        return results;
    }

    private void resolveIssueKeys(List<IssuesReportedByCoverageReportDTO> results) {
        // Only rows with an issue id are sent for key lookup; page and web link rows pass through
        // untouched.
        List<IssueReportDTO> issueReportDTOS = results.stream().filter(r -> r.getIssue().getId() != null).map(IssuesReportedByCoverageReportDTO::getIssue).collect(Collectors.toList());
        jiraDependenciesResolver.addIssueKeys(issueReportDTOS);
        removeDeletedJiraIssues(results);
    }

    private void removeDeletedJiraIssues(List<IssuesReportedByCoverageReportDTO> results) {
        // A row is dropped only when it had an issue id but its key is still null after
        // addIssueKeys; results is changed in place.
        List<IssuesReportedByCoverageReportDTO> deletedIssues = results.stream().filter(r -> r.getIssue().getId() != null).filter((r) -> r.getIssue().getKey() == null).collect(Collectors.toList());
        results.removeAll(deletedIssues);
    }

    private void resolveConfluencePageNames(List<IssuesReportedByCoverageReportDTO> results) {
        List<ConfluencePageReportDTO> confluencePageReportDTOS = results.stream().filter(r -> r.getConfluencePage().getPageId() != null).map(r -> r.getConfluencePage()).collect(Collectors.toList());
        jiraDependenciesResolver.addConfluencePageNames(confluencePageReportDTOS);
        removeDeletedConfluencePages(results);
    }

    private void removeDeletedConfluencePages(List<IssuesReportedByCoverageReportDTO> results) {
        // Same rule for pages: a row with a page id whose title is still null after
        // addConfluencePageNames is removed.
        List<IssuesReportedByCoverageReportDTO> deletedIssues = results.stream().filter(r -> r.getConfluencePage().getPageId() != null).filter((r) -> r.getConfluencePage().getTitle() == null).collect(Collectors.toList());
        results.removeAll(deletedIssues);
    }
}
