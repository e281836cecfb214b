/*
 * Reads trace links for reports in two shapes: links from issues to test runs and test plans,
 * grouped by issue, and links from test cases to issues, Confluence pages and web links, grouped
 * by test case id. Each query runs through the shared accessor, projects rows into nested DTOs by
 * property name, and is grouped in memory afterwards.
 */
package com.zaldaria.tm4j.reports.dao;

import com.zaldaria.tm4j.reports.dto.ConfluencePageReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCaseReportDTO;
import com.zaldaria.tm4j.reports.dto.TestPlanReportDTO;
import com.zaldaria.tm4j.reports.dto.TestRunReportDTO;
import com.zaldaria.tm4j.reports.dto.TraceLinkReportDTO;
import com.zaldaria.tm4j.reports.dto.WebLinkReportDTO;
import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.querydsl.core.types.QBean;
import com.querydsl.sql.SQLQuery;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_PLAN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static com.querydsl.core.types.Projections.bean;

public abstract class TraceLinkReportDAO {

    private final TQLDatabaseAccessor tqlDatabaseAccessor;

    public TraceLinkReportDAO(TQLDatabaseAccessor tqlDatabaseAccessor) {
        this.tqlDatabaseAccessor = tqlDatabaseAccessor;
    }

    /**
     * Find a map containing a list of {@link TraceLinkReportDTO} by {@link IssueReportDTO}.
     *
     * @param issueIds The requested jira issue IDs.
     * @return A map containing a list of {@link TraceLinkReportDTO} by {@link IssueReportDTO}
     */
    public Map<IssueReportDTO, List<TraceLinkReportDTO>> findTestRunAndTestPlanTraceLinksFor(List<String> issueIds) {
        // Only links without a test case are read, and the left joins keep a link even when its
        // run or plan row is missing.
        List<TraceLinkReportDTO> traceLinks = tqlDatabaseAccessor.run(connection -> {
            // The raw TQL paths in the joins erase the query type, so the cast restores it.
            SQLQuery<TraceLinkReportDTO> query = (SQLQuery<TraceLinkReportDTO>) connection.select(bean(TraceLinkReportDTO.class,
                    bean(IssueReportDTO.class, TRACE_LINK.issueId().as("id")).as("issue"),
                    bean(TestRunReportDTO.class, TEST_RUN.key().as("key"), TEST_RUN.name().as("name")).as("testRun"),
                    bean(TestPlanReportDTO.class, TEST_PLAN.key().as("key"), TEST_PLAN.name().as("name")).as("testPlan")
            ))
                    .from(TRACE_LINK)
                    .leftJoin(TRACE_LINK.testRun(), TEST_RUN)
                    .leftJoin(TRACE_LINK.testPlan(), TEST_PLAN)
                    .where(TRACE_LINK.issueId().in(issueIds).and(TRACE_LINK.testCaseId().isNull()));
            return query.fetch();
        });

        // Links land under one key only when their issue DTOs compare equal, so the grouping rests
        // on IssueReportDTO equality.
        Map<IssueReportDTO, List<TraceLinkReportDTO>> traceLinksByIssue = traceLinks.stream()
                .collect(Collectors.groupingBy(TraceLinkReportDTO::getIssue));

        // Clears each link's issue because the map key already carries it; this must come after
        // grouping, since null issues would make groupingBy fail, and the keys stay intact because
        // only the link's reference is cleared.
        traceLinksByIssue.forEach((k, links) -> links.forEach(link -> link.setIssue(null)));

        return traceLinksByIssue;
    }


    /**
     * Each returned link carries its test case id and key plus whichever of issue id, Confluence
     * page id or URL it holds; the inner join drops links whose test case row is missing.
     */
    public Map<Number, List<TraceLinkReportDTO>> getTraceLinksGroupedByTestCaseIds(List<? extends Number> testCaseIds) {

        List<TraceLinkReportDTO> traceLinkReportDTOS = tqlDatabaseAccessor.run(connection -> {
            // The raw TQL paths in the join erase the query type, so the cast restores it.
            SQLQuery<TraceLinkReportDTO> query = (SQLQuery<TraceLinkReportDTO>) connection.select(traceLinksByTestCaseProjection())
                    .from(TRACE_LINK)
                    .innerJoin(TRACE_LINK.testCase(), TEST_CASE)
                    .where(TRACE_LINK.testCaseId().in(testCaseIds));
            return query.fetch();
        });

        return groupTraceLinksByTestCaseId(traceLinkReportDTOS);
    }

    /**
     * Yields one TraceLinkReportDTO per row with four nested DTOs, filled by property name from
     * trace link and test case columns.
     */
    private QBean<TraceLinkReportDTO> traceLinksByTestCaseProjection() {
        return bean(TraceLinkReportDTO.class,
                bean(TestCaseReportDTO.class, TRACE_LINK.testCaseId().as("id"), TEST_CASE.key().as("key")).as("testCase"),
                bean(IssueReportDTO.class, TRACE_LINK.issueId().as("id")).as("issue"),
                bean(ConfluencePageReportDTO.class, TRACE_LINK.confluencePageId().as("pageId")).as("confluencePage"),
                bean(WebLinkReportDTO.class, TRACE_LINK.url().as("url"), TRACE_LINK.urlDescription().as("description")).as("webLink")
        );
    }

    /**
     * Keys come from the nested test case id, which the query fills from TRACE_LINK.testCaseId and
     * filters to the requested ids, so no key is null.
     */
    private Map<Number, List<TraceLinkReportDTO>> groupTraceLinksByTestCaseId(List<TraceLinkReportDTO> traceLinkReportDTOS) {
        return traceLinkReportDTOS.stream()
                .collect(Collectors.groupingBy(t -> t.getTestCase().getId()));
    }

}
