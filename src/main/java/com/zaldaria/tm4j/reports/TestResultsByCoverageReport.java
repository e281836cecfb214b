/*
 * Counts test results matching a TQL filter per coverage target and result status, then regroups
 * those counts by target. One grouped query joins test results to their trace links, keeps only
 * links of the coverage type, and returns flat rows of target plus status plus count; a row may
 * carry an issue id, a Confluence page id or a URL, with nulls for the rest. groupIssues,
 * groupConfluencePages and groupWebLinks each pick out their kind of row and build one entry per
 * target, and the first two ask the Jira resolver to fill in details. build returns issues first,
 * then Confluence pages, then web links.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.ConfluencePageReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByCoverageAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByCoverageReportDTO;
import com.zaldaria.tm4j.reports.dto.WebLinkReportDTO;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.reports.utils.ReportSettings.TraceLinkType;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultsWithJoinToCoverage;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToCoverage;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT_STATUS;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK_TYPE;

public abstract class TestResultsByCoverageReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;
    private final TQLWhereClauseFactoryForTestResultWithJoinToCoverage tqlWhereClauseFactory;

    /**
     * Supplies a fresh where-clause factory so callers need pass only the query runner and the
     * resolver.
     */
    public TestResultsByCoverageReport(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver) {
        this(tqlQueryRunner, jiraDependenciesResolver, new TQLWhereClauseFactoryForTestResultWithJoinToCoverage());
    }

    public TestResultsByCoverageReport(TQLQueryRunner tqlQueryRunner
            , JiraDependenciesResolver jiraDependenciesResolver
            , TQLWhereClauseFactoryForTestResultWithJoinToCoverage tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public List<TestResultsByCoverageReportDTO> build(String tql) {
        // Each row becomes one bean holding three nested target beans, a nested status bean and
        // quantity, which is the number of non-null status names in the group.
        QBean<TestResultByCoverageAndStatusReportDTO> projection = Projections.bean(TestResultByCoverageAndStatusReportDTO.class
                , Projections.bean(ConfluencePageReportDTO.class,
                        TRACE_LINK.confluencePageId().as("pageId")
                ).as("confluencePage")
                , Projections.bean(WebLinkReportDTO.class,
                        TRACE_LINK.url().as("url"),
                        TRACE_LINK.urlDescription().as("description")
                ).as("webLink")
                , Projections.bean(IssueReportDTO.class,
                        TRACE_LINK.issueId().as("id")
                ).as("issue")
                , Projections.bean(StatusReportDTO.class,
                        TEST_RESULT_STATUS.name().as("name"),
                        TEST_RESULT_STATUS.color().as("color"),
                        TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                ).as("status")
                , TEST_RESULT_STATUS.name().count().as("quantity")
        );
        // Every non-aggregated column of the projection is listed in groupBy, as SQL requires
        // alongside the count; for example issue 10 with three passing and one failing result
        // yields two rows, (10, Pass, 3) and (10, Fail, 1). A column added to the projection must
        // be added here too.
        List<TestResultByCoverageAndStatusReportDTO> results = tqlQueryRunner.select(projection)
                .from(TEST_RESULT)
                .join(new TQLJoinBuilderForTestResultsWithJoinToCoverage())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .addCondition(TRACE_LINK_TYPE.systemKey().eq(TraceLinkType.COVERAGE.toString()))
                .groupBy(TRACE_LINK.confluencePageId(),
                        TRACE_LINK.url(),
                        TRACE_LINK.issueId(),
                        TEST_RESULT_STATUS.name(),
                        TEST_RESULT_STATUS.color(),
                        TEST_RESULT_STATUS.i18nKey(),
                        TRACE_LINK.urlDescription())
                .execute();
        // The anonymous ArrayList subclass fills itself in an instance initializer, which fixes
        // the output order: issue entries, then Confluence pages, then web links.
        return new ArrayList<TestResultsByCoverageReportDTO>() {{
            addAll(groupIssues(results));
            addAll(groupConfluencePages(results));
            addAll(groupWebLinks(results));
        }};
    }

    /**
     * Groups by the IssueReportDTO itself, so rows count as the same issue according to that
     * class's equals and hashCode; with the example rows above, issue 10 gets one entry holding
     * both status rows.
     */
    private List<TestResultsByCoverageReportDTO> groupIssues(List<TestResultByCoverageAndStatusReportDTO> results) {
        Map<IssueReportDTO, List<TestResultByCoverageAndStatusReportDTO>> resultsByIssueGrouped = results.stream()
                // Must filter results with issueId == null because in the tuple we may receive nulls for confluencePage, webLink or issueId
                .filter(r -> r.getIssue().getId() != null)
                .collect(Collectors.groupingBy(TestResultByCoverageAndStatusReportDTO::getIssue));
        // Returning early skips the Jira lookup when no row points at an issue.
        if (resultsByIssueGrouped.isEmpty()) {
            return new ArrayList<>();
        }
        List<TestResultsByCoverageReportDTO> resultsByIssues = resultsByIssueGrouped.keySet().stream().map(
                issue -> TestResultsByCoverageReportDTO.createForIssue(issue, resultsByIssueGrouped.get(issue))
        ).collect(Collectors.toList());
        // The resolver receives the issue objects of the built entries; removeDeletedJiraIssues
        // then treats any issue still lacking a key as deleted, so this call must come first.
        jiraDependenciesResolver.decorateIssuesAndRemoveDeleted(resultsByIssues.stream().map(TestResultsByCoverageReportDTO::getIssue).collect(Collectors.toList()));
        removeDeletedJiraIssues(resultsByIssues);
        return resultsByIssues;
    }

    /**
     * Collects the entries to drop into a separate list before removeAll, because removing from
     * resultsByIssues while streaming over it would fail.
     */
    private void removeDeletedJiraIssues(List<TestResultsByCoverageReportDTO> resultsByIssues) {
        List<TestResultsByCoverageReportDTO> deletedIssues = resultsByIssues.stream().filter(r -> r.getIssue().getKey() == null).collect(Collectors.toList());
        resultsByIssues.removeAll(deletedIssues);
    }

    /**
     * Same shape as groupIssues but keyed on the page id, and no entry is removed after the
     * resolver decorates the pages.
     */
    private List<TestResultsByCoverageReportDTO> groupConfluencePages(List<TestResultByCoverageAndStatusReportDTO> results) {
        Map<ConfluencePageReportDTO, List<TestResultByCoverageAndStatusReportDTO>> resultsByConfluencePageGrouped = results.stream()
                // Must filter results with confluencePage == null because in the tuple we may receive nulls for confluencePage, webLink or issueId
                .filter(r -> r.getConfluencePage().getPageId() != null)
                .collect(Collectors.groupingBy(TestResultByCoverageAndStatusReportDTO::getConfluencePage));
        if (resultsByConfluencePageGrouped.isEmpty()) {
            return new ArrayList<>();
        }
        List<TestResultsByCoverageReportDTO> resultsByConfluence = resultsByConfluencePageGrouped.keySet().stream().map(
                confluencePage -> TestResultsByCoverageReportDTO.createForConfluencePage(confluencePage, resultsByConfluencePageGrouped.get(confluencePage))
        ).collect(Collectors.toList());
        jiraDependenciesResolver.decorateConfluencePages(resultsByConfluence.stream().map(TestResultsByCoverageReportDTO::getConfluencePage).collect(Collectors.toList()));
        return resultsByConfluence;
    }

    /**
     * Keyed by the web link bean holding URL and description; both come straight from the trace
     * link row, so no resolver call is made.
     */
    private List<TestResultsByCoverageReportDTO> groupWebLinks(List<TestResultByCoverageAndStatusReportDTO> results) {
        Map<WebLinkReportDTO, List<TestResultByCoverageAndStatusReportDTO>> resultsByWebLinkGrouped = results.stream()
                // Must filter results with webLink == null because in the tuple we may receive nulls for confluencePage, webLink or issueId
                .filter(r -> r.getWebLink().getUrl() != null)
                .collect(Collectors.groupingBy(TestResultByCoverageAndStatusReportDTO::getWebLink));
        if (resultsByWebLinkGrouped.isEmpty()) {
            return new ArrayList<>();
        }
        return resultsByWebLinkGrouped.keySet().stream().map(
                webLink -> TestResultsByCoverageReportDTO.createForWebLink(webLink, resultsByWebLinkGrouped.get(webLink))
        ).collect(Collectors.toList());
    }


}
