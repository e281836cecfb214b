/*
 * Reads trace links for reports in two shapes. One shape holds links from issues to test runs or
 * test plans, grouped by issue. The other holds links that belong to test cases, grouped by test
 * case id. Each query runs through the injected DatabaseAccessor and maps columns onto nested
 * report DTO beans by alias, then a Java stream groups the fetched rows. The methods keep no state
 * between calls.
 */
package com.briledex.testmanager.service.reports.dao;

import com.zaldaria.tm4j.reports.dto.ConfluencePageReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCaseReportDTO;
import com.zaldaria.tm4j.reports.dto.TestPlanReportDTO;
import com.zaldaria.tm4j.reports.dto.TestRunReportDTO;
import com.zaldaria.tm4j.reports.dto.TraceLinkReportDTO;
import com.zaldaria.tm4j.reports.dto.WebLinkReportDTO;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.sql.SQLQuery;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;

@Component
@Transactional
public class TraceLinkReportDAO {

    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public TraceLinkReportDAO(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * Returns test run and test plan trace links grouped by issue
     * for issue ids provided
     * @param issueIds to find
     * @return {@link TraceLinkReportDTO} list for each {@link IssueReportDTO}
     */
    public Map<IssueReportDTO, List<TraceLinkReportDTO>> findTestRunAndTestPlanTraceLinksFor(List<String> issueIds) {
        // Only links with no test case are read, so issue links owned by test cases are left out.
        // The left joins keep a link even when it has no run or no plan, with those columns read
        // as null.
        List<TraceLinkReportDTO> traceLinks = databaseAccessor.run(connection ->
                // The raw TQL paths in the joins erase the query type, so the cast restores it.
                ((SQLQuery<TraceLinkReportDTO>) connection.select(
                        Projections.bean(
                                TraceLinkReportDTO.class,
                                Projections.bean(
                                        IssueReportDTO.class,
                                        TRACE_LINK.issueId().as("id")
                                ).as("issue"),
                                Projections.bean(
                                        TestRunReportDTO.class,
                                        TEST_RUN.key().as("key"),
                                        TEST_RUN.name().as("name")
                                ).as("testRun"),
                                Projections.bean(
                                        TestPlanReportDTO.class,
                                        TEST_PLAN.key().as("key"),
                                        TEST_PLAN.name().as("name")
                                ).as("testPlan")
                        ))
                        .from(TRACE_LINK)
                        .leftJoin(TRACE_LINK.testRun(), TEST_RUN)
                        .leftJoin(TRACE_LINK.testPlan(), TEST_PLAN)
                        .where(TRACE_LINK.issueId().in(issueIds).and(TRACE_LINK.testCaseId().isNull())))
                        .fetch()
        );
        // Grouping keys on the IssueReportDTO built for each row, so links for the same issue fall
        // under one key only if IssueReportDTO's equals and hashCode compare the id. The issue
        // must still be set on each link here, because the next step clears it.
        Map<IssueReportDTO, List<TraceLinkReportDTO>> traceLinksByIssue = traceLinks.stream()
                .collect(Collectors.groupingBy(tr -> tr.getIssue()));

        // Removing issue we already know
        traceLinksByIssue.forEach((k, links) -> links.forEach(link -> link.setIssue(null)));

        // Clearing the issue on each link does not change the issue objects used as keys, so the
        // map still holds one key per issue, each listing links that carry only run and plan data.
        return traceLinksByIssue;
    }

    /**
     * Returns links keyed by test case id; test cases without links get no key. The inner join
     * drops links whose test case row is missing.
     */
    public Map<Number, List<TraceLinkReportDTO>> getTraceLinksGroupedByTestCaseIds(List<? extends Number> testCaseIds) {
        List<TraceLinkReportDTO> traceLinkReportDTOS = databaseAccessor.run(connection ->
                // The raw TQL paths in the join erase the query type, so the cast restores it.
                ((SQLQuery<TraceLinkReportDTO>) connection.select(traceLinksByTestCaseProjection())
                        .from(TRACE_LINK)
                        .innerJoin(TRACE_LINK.testCase(), TEST_CASE)
                        .where(TRACE_LINK.testCaseId().in(testCaseIds)))
                        .fetch()
        );

        return groupTraceLinksByTestCaseId(traceLinkReportDTOS);
    }

    /**
     * Builds one link bean per row, with nested test case, issue, Confluence page and web link
     * beans all filled from the same trace link row. The test case id comes from the link's own
     * column, and only the key comes from the joined test case.
     */
    private QBean<TraceLinkReportDTO> traceLinksByTestCaseProjection() {
        return Projections.bean(
                TraceLinkReportDTO.class,
                Projections.bean(
                        TestCaseReportDTO.class,
                        TRACE_LINK.testCaseId().as("id"),
                        TEST_CASE.key().as("key")
                ).as("testCase"),
                Projections.bean(
                        IssueReportDTO.class,
                        TRACE_LINK.issueId().as("id")
                ).as("issue"),
                Projections.bean(
                        ConfluencePageReportDTO.class,
                        TRACE_LINK.confluencePageId().as("pageId")
                ).as("confluencePage"),
                Projections.bean(
                        WebLinkReportDTO.class,
                        TRACE_LINK.url().as("url"),
                        TRACE_LINK.urlDescription().as("description")
                ).as("webLink")
        );
    }

    /**
     * Groups on the nested test case id, which the projection above fills from the link's test
     * case column.
     */
    private Map<Number, List<TraceLinkReportDTO>> groupTraceLinksByTestCaseId(List<TraceLinkReportDTO> traceLinkReportDTOS) {
        return traceLinkReportDTOS
                .stream()
                .collect(Collectors.groupingBy(t -> t.getTestCase().getId()));
    }

}
