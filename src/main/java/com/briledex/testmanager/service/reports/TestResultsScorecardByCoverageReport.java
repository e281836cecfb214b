/*
 * Builds the coverage scorecard with its own query: test results are joined to their test case,
 * left-joined to its trace links, filtered by TQL and grouped by issue id, Confluence page id, url
 * and status. The rows are then split into issue, page, web link and no-coverage groups, each
 * group becoming one scorecard row. Issue keys and page names are fetched in one batch per kind
 * and only for kinds that occur. Reported issues are attached by matching whole scorecard rows,
 * and percentages are filled before the base class assembles the result.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.ConfluencePageReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByCoverageAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByCoverageReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.reports.dto.WebLinkReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.reports.dao.IssuesReportedDuringTestingReportDAO;
import com.briledex.testmanager.service.reports.dao.StatusReportDAO;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.sql.SQLQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK_TEST_CASE;
import static com.briledex.testmanager.service.reports.utils.JiraIssueTransformer.createIssuesSummaryReportDTO;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

/**
 * Scorecard of test results per coverage target of their test case: a Jira issue, a Confluence
 * page or a web link. A result counts under every target its test case covers; results of test
 * cases covering nothing share one row with no target.
 */
@Component
@Transactional
public class TestResultsScorecardByCoverageReport extends TestResultsScorecardReport {
    private final IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO;
    private final JiraDependenciesResolver jiraDependenciesResolver;

    @Autowired
    public TestResultsScorecardByCoverageReport(TQLQueryRunner tqlQueryRunner,
                                                StatusReportDAO statusReportDAO,
                                                IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO,
                                                JiraDependenciesResolver jiraDependenciesResolver,
                                                ProjectDAO projectDAO) {
        super(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult(), statusReportDAO, projectDAO);
        this.issuesReportedDuringTestingReportDAO = issuesReportedDuringTestingReportDAO;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    public TestResultScorecardReportDTO build(String tql) {
        // The coverage links of the test case are left-joined under their own alias, the one the
        // issue lookup groups by, so test cases without coverage keep their results.
        List<TestResultByCoverageAndStatusReportDTO> resultsByCoverageAndStatus =
                tqlQueryRunner.select(getProjection())
                        .from(TEST_RESULT)
                        .join(query -> (SQLQuery) new TQLJoinBuilderForTestResult().build(query)
                                .leftJoin(TRACE_LINK_TEST_CASE).on(TRACE_LINK_TEST_CASE.testCaseId().eq(TEST_CASE.id())))
                        .with(new TQLWhereClauseFactoryForTestResult())
                        .where(tql)
                        .groupBy(withStatus(
                                TRACE_LINK_TEST_CASE.issueId(),
                                TRACE_LINK_TEST_CASE.confluencePageId(),
                                TRACE_LINK_TEST_CASE.url()))
                        .execute();
        // Statuses are taken from all rows, the no-coverage ones included, so every scorecard row
        // lists the same set.
        List<StatusReportDTO> allStatuses = getStatuses(resultsByCoverageAndStatus);

        List<TestResultScorecardByCoverageReportDTO> results = groupResultsByCoverage(resultsByCoverageAndStatus, allStatuses);
        // Runs after grouping because the finished scorecard rows themselves are the lookup keys.
        addIssues(results, tql);
        addPercentages(results);

        return createScorecard(results, allStatuses);
    }

    /**
     * Each row carries at most one target, so each step takes a disjoint set of rows: issues,
     * then Confluence pages, then web links, then the rows with none of them.
     */
    private List<TestResultScorecardByCoverageReportDTO> groupResultsByCoverage(List<TestResultByCoverageAndStatusReportDTO> resultsByCoverageAndStatus,
                                                                                List<StatusReportDTO> allStatuses) {
        // Rows are appended by kind, so the list holds issues first, then pages, then web links,
        // then the single no-coverage row.
        List<TestResultScorecardByCoverageReportDTO> results = new ArrayList<>();

        // Any row with an issue id goes here, whatever its page id and url hold.
        Map<IssueReportDTO, List<TestResultByCoverageAndStatusReportDTO>> byIssue = resultsByCoverageAndStatus.stream()
                .filter(r -> r.getIssue().getId() != null)
                .collect(groupingBy(TestResultByCoverageAndStatusReportDTO::getIssue));
        byIssue.forEach((issue, rows) -> results.add(TestResultScorecardByCoverageReportDTO.createForIssue(issue, rows, allStatuses)));
        // The resolver is called only when issue groups exist, so it never gets an empty list.
        if (!byIssue.isEmpty()) {
            jiraDependenciesResolver.addIssueKeys(new ArrayList<>(byIssue.keySet()));
        }

        // The null issue id check keeps a row that has both an issue and a page from being counted
        // a second time.
        Map<ConfluencePageReportDTO, List<TestResultByCoverageAndStatusReportDTO>> byPage = resultsByCoverageAndStatus.stream()
                .filter(r -> r.getIssue().getId() == null && r.getConfluencePage().getPageId() != null)
                .collect(groupingBy(TestResultByCoverageAndStatusReportDTO::getConfluencePage));
        byPage.forEach((page, rows) -> results.add(TestResultScorecardByCoverageReportDTO.createForConfluencePage(page, rows, allStatuses)));
        if (!byPage.isEmpty()) {
            jiraDependenciesResolver.addConfluencePageNames(new ArrayList<>(byPage.keySet()));
        }

        // Needs both earlier ids to be null, for the same reason as the page filter.
        Map<WebLinkReportDTO, List<TestResultByCoverageAndStatusReportDTO>> byWebLink = resultsByCoverageAndStatus.stream()
                .filter(r -> r.getIssue().getId() == null && r.getConfluencePage().getPageId() == null && r.getWebLink().getUrl() != null)
                .collect(groupingBy(TestResultByCoverageAndStatusReportDTO::getWebLink));
        // Web links get no name lookup; the url is their only value.
        byWebLink.forEach((webLink, rows) -> results.add(TestResultScorecardByCoverageReportDTO.createForWebLink(webLink, rows, allStatuses)));

        // Rows with none of the three values, which includes test cases without trace links, where
        // the left join leaves all three columns null.
        List<TestResultByCoverageAndStatusReportDTO> withoutCoverage = resultsByCoverageAndStatus.stream()
                .filter(r -> r.getIssue().getId() == null && r.getConfluencePage().getPageId() == null && r.getWebLink().getUrl() == null)
                .collect(toList());
        // Added only when such rows exist, so no empty no-coverage row appears, and always last.
        if (!withoutCoverage.isEmpty()) {
            results.add(TestResultScorecardByCoverageReportDTO.createForNone(withoutCoverage, allStatuses));
        }

        return results;
    }

    /**
     * Rows are matched to the issue lookup's groups by their target, through the DTO's equality.
     */
    private void addIssues(List<TestResultScorecardByCoverageReportDTO> results, String tql) {
        // Keyed by whole scorecard DTOs, so the lookup depends on the equals and hashCode of the
        // rows built above.
        Map<TestResultScorecardByCoverageReportDTO, List<Issue>> groupedByCoverage = issuesReportedDuringTestingReportDAO.groupedByCoverage(tql);
        results.forEach(result -> {
            // Null when nothing was reported for that target, and passed on as it is.
            List<Issue> jiraIssues = groupedByCoverage.get(result);
            result.setIssues(createIssuesSummaryReportDTO(jiraIssues));
        });
    }

    /**
     * Web links are projected by url only, since the issue lookup keys them by url alone.
     */
    private QBean<TestResultByCoverageAndStatusReportDTO> getProjection() {
        // groupResultsByCoverage calls getIssue(), getConfluencePage() and getWebLink() without
        // null checks, so every row needs all three nested beans.
        return Projections.bean(TestResultByCoverageAndStatusReportDTO.class,
                Projections.bean(IssueReportDTO.class,
                        TRACE_LINK_TEST_CASE.issueId().as("id")
                ).as("issue"),
                Projections.bean(ConfluencePageReportDTO.class,
                        TRACE_LINK_TEST_CASE.confluencePageId().as("pageId")
                ).as("confluencePage"),
                Projections.bean(WebLinkReportDTO.class,
                        TRACE_LINK_TEST_CASE.url().as("url")
                ).as("webLink"),
                effort(), status(), quantity());
    }
}
