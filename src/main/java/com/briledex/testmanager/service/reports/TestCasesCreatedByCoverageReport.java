/*
 * Builds a coverage report for the latest, non-archived test cases matched by a TQL filter: one
 * query row per test case and coverage trace link, or one link-less row for a case with none.
 * Issue ids are looked up through IssueDAO and Confluence page ids through one batch app-link
 * call, both before any grouping. Rows with no link target are counted per status. The others are
 * regrouped per test case and gathered under each issue, Confluence page and web link they point
 * to, and every target then gets its own per-status counts.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.ConfluencePageReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusSummaryReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByCoverageDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByCoverageReportContainerDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByCoverageReportDTO;
import com.zaldaria.tm4j.reports.dto.WebLinkReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCaseWithCoverage;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCaseWithJoinToCoverage;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.sal.api.net.ResponseException;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.service.ConfluenceAppLink;
import com.briledex.testmanager.utils.DTOConverter;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestCasesCreatedByCoverageReport {

    private final TQLQueryRunner tqlQueryRunner;

    private final IssueDAO issueDAO;

    private final ConfluenceAppLink confluenceAppLink;

    @Autowired
    public TestCasesCreatedByCoverageReport(TQLQueryRunner tqlQueryRunner, IssueDAO issueDAO, ConfluenceAppLink confluenceAppLink) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.issueDAO = issueDAO;
        this.confluenceAppLink = confluenceAppLink;
    }

    /**
     * Returns a container whose issue, page and web-link lists hold one entry per target. Its
     * no-coverage list always holds exactly one entry, the per-status counts of uncovered rows,
     * and that entry's list is empty when every row has a link.
     */
    public TestCasesCreatedByCoverageReportContainerDTO build(String tql) {

        // No count is projected and the query has no groupBy, because a case can appear on several
        // link rows; counting happens in memory after the rows are split by target. The status
        // also carries its index, and the test case id lets rows of one case be regrouped.
        QBean<TestCasesCreatedByCoverageDTO> projection = Projections.bean(TestCasesCreatedByCoverageDTO.class,
                Projections.bean(StatusReportDTO.class, TQLTables.TEST_CASE_STATUS.name().as("name"),
                        TQLTables.TEST_CASE_STATUS.color().as("color"), TQLTables.TEST_CASE_STATUS.i18nKey().as("i18nKey"),
                        TQLTables.TEST_CASE_STATUS.index().as("index")).as("status"),
                Projections.bean(IssueReportDTO.class, TQLTables.TRACE_LINK.issueId().as("id")).as("issue"),
                Projections.bean(ConfluencePageReportDTO.class, TQLTables.TRACE_LINK.confluencePageId().as("pageId")).as("confluencePage"),
                Projections.bean(WebLinkReportDTO.class, TQLTables.TRACE_LINK.url().as("url"),
                        TQLTables.TRACE_LINK.urlDescription().as("description")).as("webLink"),
                TQLTables.TEST_CASE.id().as("id"));

        // Only trace links of the COVERAGE type are kept, and the link-less row of an uncovered
        // case. The two enrichment steps below must run before any grouping, because they replace
        // or change the issue and page objects that are later used as map keys.
        List<TestCasesCreatedByCoverageDTO> results = tqlQueryRunner.select(projection).from(TQLTables.TEST_CASE)
                .join(new TQLJoinBuilderForTestCaseWithCoverage()).with(new TQLWhereClauseFactoryForTestCaseWithJoinToCoverage())
                .where(tql)
                .addCondition(TQLTables.TRACE_LINK_TYPE.systemKey().eq(TraceLinkTypeEntity.SystemKey.COVERAGE.toString())
                        .or(TQLTables.TRACE_LINK.id().isNull()))
                .addCondition(TQLTables.TEST_CASE.latestVersion().isTrue())
                .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull())).execute();

        // Resolve JIRA objects
        addIssues(results);

        // Resolve Confluence page objects
        addConfluenceDetails(results);

        // TestCasesNoCoverage
        List<TestCasesCreatedByCoverageDTO> testCasesNoCoverage = new LinkedList<>();
        // Uncovered rows are bucketed by StatusReportDTO equals and hashCode and counted. For
        // example, three link-less Draft rows give one entry with status Draft and quantity 3, and
        // the entries come out in no fixed order.
        TestCasesCreatedByCoverageReportDTO reportTestCasesNoCoverage = new TestCasesCreatedByCoverageReportDTO();
        Map<StatusReportDTO, List<TestCasesCreatedByCoverageDTO>> statusToTestCasesNoCoverage = results.stream().filter(
                hasTraceability(false)).collect(Collectors.groupingBy(StatusSummaryReportDTO::getStatus));

        statusToTestCasesNoCoverage.forEach((key, value) -> {
            TestCasesCreatedByCoverageDTO reportByStatus = new TestCasesCreatedByCoverageDTO();
            reportByStatus.setStatus(key);
            reportByStatus.setQuantity((long) value.size());
            testCasesNoCoverage.add(reportByStatus);
        });
        reportTestCasesNoCoverage.setTestCases(testCasesNoCoverage);

        // Group covered test cases by test case id
        Map<Integer, List<TestCasesCreatedByCoverageDTO>> idToTestCases = results.stream().filter(hasTraceability(true)).collect(
                Collectors.groupingBy(TestCasesCreatedByCoverageDTO::getId));

        // Group by issue
        Map<IssueReportDTO, Set<TestCasesCreatedByCoverageDTO>> finalEpicToTestCase = new HashMap<>();
        // For each test case, its rows are bucketed by issue and merged into one set per issue
        // across all cases. The later per-status count is the size of that set, so repeated rows
        // collapse only as far as TestCasesCreatedByCoverageDTO equality allows.
        idToTestCases.forEach((key, value) -> {
            // After addIssues, an issue that was not found carries id "-1", so it passes this
            // filter and is counted under the placeholder key rather than dropped.
            Map<IssueReportDTO, List<TestCasesCreatedByCoverageDTO>> issueToTestCases = value.stream().filter(
                    r -> r.getIssue().getId() != null).collect(Collectors.groupingBy(TestCasesCreatedByCoverageDTO::getIssue));
            issueToTestCases.forEach((k, v) -> {
                // k: IssueReportDTO; v: list of TestCasesCreatedByCoverage

                if (finalEpicToTestCase.get(k) != null) {
                    finalEpicToTestCase.get(k).addAll(v);
                } else {
                    Set<TestCasesCreatedByCoverageDTO> set = new HashSet<>();
                    set.addAll(v);
                    finalEpicToTestCase.put(k, set);
                }
            });
        });

        // Group by Confluence page
        Map<ConfluencePageReportDTO, Set<TestCasesCreatedByCoverageDTO>> finalConfluenceToTestCase = new HashMap<>();
        idToTestCases.forEach((key, value) -> {
            // Pages are keyed by the objects addConfluenceDetails filled in place. Rows with the
            // same page id received the same title and URL, so they share a bucket whenever
            // ConfluencePageReportDTO equality rests on those fields.
            Map<ConfluencePageReportDTO, List<TestCasesCreatedByCoverageDTO>> confluenceToTestCases = value.stream().filter(
                    r -> r.getConfluencePage().getPageId() != null).collect(Collectors.groupingBy(
                    TestCasesCreatedByCoverageDTO::getConfluencePage));
            confluenceToTestCases.forEach((k, v) -> {
                // k: ConfluencePageReportDTO; v: list of TestCasesCreatedByCoverage

                if (finalConfluenceToTestCase.get(k) != null) {
                    finalConfluenceToTestCase.get(k).addAll(v);
                } else {
                    Set<TestCasesCreatedByCoverageDTO> set = new HashSet<>();
                    set.addAll(v);
                    finalConfluenceToTestCase.put(k, set);
                }
            });
        });

        // Weblink
        Map<WebLinkReportDTO, Set<TestCasesCreatedByCoverageDTO>> finalWeblinkToTestCase = new HashMap<>();
        idToTestCases.forEach((key, value) -> {
            // Only rows with a URL count, and the key holds both URL and description. Whether two
            // links with the same URL but different descriptions merge depends on WebLinkReportDTO
            // equality.
            Map<WebLinkReportDTO, List<TestCasesCreatedByCoverageDTO>> webLinkToTestCases = value.stream().filter(
                    r -> r.getWebLink().getUrl() != null).collect(Collectors.groupingBy(TestCasesCreatedByCoverageDTO::getWebLink));
            webLinkToTestCases.forEach((k, v) -> {
                // k: WebLinkReportDTO; v: list of TestCasesCreatedByCoverage

                if (finalWeblinkToTestCase.get(k) != null) {
                    finalWeblinkToTestCase.get(k).addAll(v);
                } else {
                    Set<TestCasesCreatedByCoverageDTO> set = new HashSet<>();
                    set.addAll(v);
                    finalWeblinkToTestCase.put(k, set);
                }
            });
        });

        // Each target list is built from a HashMap, so its entries are in no particular order,
        // unlike the component report, which sorts its result.
        TestCasesCreatedByCoverageReportContainerDTO reportContainer = new TestCasesCreatedByCoverageReportContainerDTO();
        reportContainer.setTestCasesByIssue(groupByIssue(finalEpicToTestCase));
        reportContainer.setTestCasesByConfluence(groupByConfluence(finalConfluenceToTestCase));
        reportContainer.setTestCasesByWeb(groupByWeb(finalWeblinkToTestCase));
        reportContainer.setTestCasesNoCoverage(Collections.singletonList(reportTestCasesNoCoverage));

        return reportContainer;
    }

    /**
     * Yields a filter. With true it keeps rows that point at an issue, a Confluence page or a web
     * URL; with false it keeps rows that point at none. A null flip would throw on unboxing.
     */
    private Predicate<TestCasesCreatedByCoverageDTO> hasTraceability(Boolean flip) {
        return testCasesCreatedByCoverageDTO -> {
            Boolean hasTraceability =
                    testCasesCreatedByCoverageDTO.getConfluencePage().getPageId() != null || testCasesCreatedByCoverageDTO.getIssue()
                            .getId() != null || testCasesCreatedByCoverageDTO.getWebLink().getUrl() != null;
            return flip ? hasTraceability : !hasTraceability;
        };
    }

    /**
     * Replaces each row's issue object rather than editing it: a found issue becomes the
     * converter's report DTO, and a missing one becomes a placeholder with key "not_found" and id
     * "-1". Every row with an id costs one DAO lookup, even when several rows share the issue, and
     * an id that is not a decimal number makes Long.valueOf throw.
     */
    private void addIssues(List<TestCasesCreatedByCoverageDTO> results) {
        results.forEach(result -> {
            String issueId = result.getIssue().getId();
            if (issueId != null) {
                Issue issue = issueDAO.getIssueById(Long.valueOf(result.getIssue().getId()));

                if (issue == null) {
                    IssueReportDTO issueReportDTO = new IssueReportDTO();
                    issueReportDTO.setKey("not_found");
                    issueReportDTO.setId("-1");
                    result.setIssue(issueReportDTO);
                } else {
                    result.setIssue(DTOConverter.issueToIssueReportDTO(issue));
                }
            }
        });
    }

    /**
     * Sends the page ids of all rows that have a page in a single batch request and edits those
     * page objects in place; an id repeats in the request when several rows share the page. Pages
     * missing from the answer get the title "not_found". If the request fails with one of the
     * three caught exceptions, every such row gets "failed_to_load" instead.
     */
    private void addConfluenceDetails(List<TestCasesCreatedByCoverageDTO> results) {
        List<TestCasesCreatedByCoverageDTO> resultsWithConfluence = results.stream().filter(
                r -> r.getConfluencePage() != null && r.getConfluencePage().getPageId() != null).collect(Collectors.toList());
        List<String> confluencePageIds = resultsWithConfluence.stream().map(r -> r.getConfluencePage().getPageId()).collect(
                Collectors.toList());
        try {
            Map<String, Map<String, Object>> pagesById = confluenceAppLink.getPagesByIdAsMap(confluencePageIds);

            resultsWithConfluence.forEach(r -> {
                Map<String, Object> confluencePageProperty = pagesById.get(r.getConfluencePage().getPageId());
                if (confluencePageProperty != null) {
                    // The returned values are cast to String, so a non-string title or url would
                    // throw ClassCastException here.
                    r.getConfluencePage().setTitle((String) confluencePageProperty.get("title"));
                    r.getConfluencePage().setUrl((String) confluencePageProperty.get("url"));
                } else {
                    r.getConfluencePage().setTitle("not_found");
                }
            });
        } catch (ResponseException | CredentialsRequiredException | IOException e) {
            resultsWithConfluence.forEach(r -> r.getConfluencePage().setTitle("failed_to_load"));
        }
    }

    /**
     * Turns each issue's set of rows into per-status counts. For example, an issue with rows
     * Approved, Approved, Draft yields entries Approved 2 and Draft 1, in no fixed order. Each row
     * counts once, so a test case with two distinct rows for the same issue counts twice.
     */
    private List<TestCasesCreatedByCoverageReportDTO> groupByIssue(Map<IssueReportDTO, Set<TestCasesCreatedByCoverageDTO>> results) {
        return results.entrySet().stream().map(entry -> {
            Map<StatusReportDTO, List<TestCasesCreatedByCoverageDTO>> statusToIssueMap = entry.getValue().stream().collect(
                    Collectors.groupingBy(StatusSummaryReportDTO::getStatus));
            List<TestCasesCreatedByCoverageDTO> finalTestCaseListByStatus = new LinkedList<>();
            statusToIssueMap.forEach((k, v) -> {
                TestCasesCreatedByCoverageDTO reportByStatus = new TestCasesCreatedByCoverageDTO();
                reportByStatus.setStatus(k);
                reportByStatus.setQuantity((long) v.size());
                finalTestCaseListByStatus.add(reportByStatus);
            });
            TestCasesCreatedByCoverageReportDTO reportDTO = new TestCasesCreatedByCoverageReportDTO();
            reportDTO.setIssue(entry.getKey());
            reportDTO.setTestCases(finalTestCaseListByStatus);
            return reportDTO;
        }).collect(Collectors.toList());
    }

    /**
     * Applies the same per-status counting as groupByIssue, but stores the key in the report's
     * Confluence page field.
     */
    private List<TestCasesCreatedByCoverageReportDTO> groupByConfluence(
            Map<ConfluencePageReportDTO, Set<TestCasesCreatedByCoverageDTO>> results) {
        return results.entrySet().stream().map(entry -> {
            Map<StatusReportDTO, List<TestCasesCreatedByCoverageDTO>> statusToIssueMap = entry.getValue().stream().collect(
                    Collectors.groupingBy(StatusSummaryReportDTO::getStatus));
            List<TestCasesCreatedByCoverageDTO> finalTestCaseListByStatus = new LinkedList<>();
            statusToIssueMap.forEach((k, v) -> {
                TestCasesCreatedByCoverageDTO reportByStatus = new TestCasesCreatedByCoverageDTO();
                reportByStatus.setStatus(k);
                reportByStatus.setQuantity((long) v.size());
                finalTestCaseListByStatus.add(reportByStatus);
            });
            TestCasesCreatedByCoverageReportDTO reportDTO = new TestCasesCreatedByCoverageReportDTO();
            reportDTO.setConfluencePage(entry.getKey());
            reportDTO.setTestCases(finalTestCaseListByStatus);
            return reportDTO;
        }).collect(Collectors.toList());
    }

    /**
     * Applies the same counting again for web links, storing the key as the report's web link.
     */
    private List<TestCasesCreatedByCoverageReportDTO> groupByWeb(Map<WebLinkReportDTO, Set<TestCasesCreatedByCoverageDTO>> results) {
        return results.entrySet().stream().map(entry -> {
            Map<StatusReportDTO, List<TestCasesCreatedByCoverageDTO>> statusToIssueMap = entry.getValue().stream().collect(
                    Collectors.groupingBy(StatusSummaryReportDTO::getStatus));
            List<TestCasesCreatedByCoverageDTO> finalTestCaseListByStatus = new LinkedList<>();
            statusToIssueMap.forEach((k, v) -> {
                TestCasesCreatedByCoverageDTO reportByStatus = new TestCasesCreatedByCoverageDTO();
                reportByStatus.setStatus(k);
                reportByStatus.setQuantity((long) v.size());
                finalTestCaseListByStatus.add(reportByStatus);
            });
            TestCasesCreatedByCoverageReportDTO reportDTO = new TestCasesCreatedByCoverageReportDTO();
            reportDTO.setWebLink(entry.getKey());
            reportDTO.setTestCases(finalTestCaseListByStatus);
            return reportDTO;
        }).collect(Collectors.toList());
    }
}
