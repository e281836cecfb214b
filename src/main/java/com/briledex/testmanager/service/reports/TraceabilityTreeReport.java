/*
 * Builds traceability trees from trace links. buildCoverage reads the coverage links of the test
 * cases the TQL selects, keyed by target, seeded with the JQL's issues when JQL is given. With the
 * full flag, it adds each issue's run and plan links. It then fills Jira and Confluence details
 * and drops issues Jira does not know. The public builders chain this with an optional callback,
 * groupByEpic and withoutIssueLevel. buildTreeFromTestCase turns the same links around, listing
 * test cases with their targets.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.ConfluencePageReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCaseReportDTO;
import com.zaldaria.tm4j.reports.dto.TraceLinkReportDTO;
import com.zaldaria.tm4j.reports.dto.TraceabilityCoverageReportDTO;
import com.zaldaria.tm4j.reports.dto.TraceabilityEpicReportDTO;
import com.zaldaria.tm4j.reports.dto.WebLinkReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCaseWithTraceLinks;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTraceLink;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.dao.TestResultStatusDAO;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.briledex.testmanager.service.jql.JQLQueryRunner;
import com.briledex.testmanager.service.reports.dao.TraceLinkReportDAO;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.briledex.testmanager.service.reports.utils.TQLWhereClauseFactoryForTraceabilityTreeReport;
import com.querydsl.core.Tuple;
import com.querydsl.sql.SQLQuery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.domain.common.utils.StreamUtils.distinctByKey;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.LAST_TEST_RESULT_STATUS;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE_STATUS;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK_TYPE;

/**
 * Builds the traceability trees. The coverage level holds the targets (Jira issue, Confluence page
 * or web link) covered by the test cases the TQL selects, each with its test case links; the full
 * trees add the test runs and test plans linked to the issues. The epic level groups the coverage
 * under the epics of the issues. A JQL query, when given, fixes the issues: every issue it finds is
 * listed, covered or not, and only links to them are read.
 */
@Component
@Transactional
public class TraceabilityTreeReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final JQLQueryRunner jqlQueryRunner;
    private final TraceLinkReportDAO traceLinkReportDAO;
    private final TestResultStatusDAO testResultStatusDAO;
    private final IssueDAO issueDAO;
    private final JiraDependenciesResolver jiraDependenciesResolver;

    /**
     * All collaborators are injected; the report keeps no state between calls.
     */
    @Autowired
    public TraceabilityTreeReport(TQLQueryRunner tqlQueryRunner,
                                  JQLQueryRunner jqlQueryRunner,
                                  TraceLinkReportDAO traceLinkReportDAO,
                                  TestResultStatusDAO testResultStatusDAO,
                                  IssueDAO issueDAO,
                                  JiraDependenciesResolver jiraDependenciesResolver) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jqlQueryRunner = jqlQueryRunner;
        this.traceLinkReportDAO = traceLinkReportDAO;
        this.testResultStatusDAO = testResultStatusDAO;
        this.issueDAO = issueDAO;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    /**
     * Coverage with runs and plans, grouped under the epics of its issues.
     */
    public List<TraceabilityEpicReportDTO> buildFullTree(String tql, String jql) {
        return groupByEpic(buildCoverage(tql, jql, true));
    }

    public List<TraceabilityCoverageReportDTO> buildFullCoverageTree(String tql, String jql) {
        return buildCoverage(tql, jql, true);
    }

    /**
     * Epics with the test cases, runs and plans of their issues, without the issue level.
     */
    public List<TraceabilityEpicReportDTO> buildEpicTestCasesTree(String tql, String jql) {
        return withoutIssueLevel(groupByEpic(buildCoverage(tql, jql, true)));
    }

    /**
     * Same as the callback overload with a callback that returns the coverage unchanged.
     */
    public List<TraceabilityEpicReportDTO> buildFullTreeWithTestCaseTraceLinkOnly(String tql, String jql) {
        return buildFullTreeWithTestCaseTraceLinkOnly(tql, jql, (t, coverage) -> coverage);
    }

    /**
     * The callback gets the TQL and the test-case-only coverage before epic grouping, and may
     * change or replace the list that groupByEpic then receives.
     */
    public List<TraceabilityEpicReportDTO> buildFullTreeWithTestCaseTraceLinkOnly(String tql, String jql,
            BiFunction<String, List<TraceabilityCoverageReportDTO>, List<TraceabilityCoverageReportDTO>> afterTreeCreatedCallback) {
        return groupByEpic(afterTreeCreatedCallback.apply(tql, buildCoverage(tql, jql, false)));
    }

    public List<TraceabilityCoverageReportDTO> buildCoverageWithOnlyTestCaseTraceLinksTree(String tql, String jql) {
        return buildCoverage(tql, jql, false);
    }

    public List<TraceabilityCoverageReportDTO> buildCoverageWithOnlyTestCaseTraceLinksTree(String tql, String jql,
            BiFunction<String, List<TraceabilityCoverageReportDTO>, List<TraceabilityCoverageReportDTO>> afterTreeCreatedCallback) {
        // The callback runs on the coverage after decoration and after removal of unknown issues,
        // so it sees only issues that have keys.
        return afterTreeCreatedCallback.apply(tql, buildCoverage(tql, jql, false));
    }

    public List<TraceabilityEpicReportDTO> buildEpicWithOnlyTestCaseTraceLinksTree(String tql, String jql,
            BiFunction<String, List<TraceabilityCoverageReportDTO>, List<TraceabilityCoverageReportDTO>> afterTreeCreatedCallback) {
        // Callback first, then epic grouping, then the issue level is folded into each epic.
        return withoutIssueLevel(groupByEpic(afterTreeCreatedCallback.apply(tql, buildCoverage(tql, jql, false))));
    }

    /**
     * For the matrix: an issue none of whose links is a test case gets one link to an empty test
     * case, so it still has a cell. The TQL is not needed here.
     */
    public BiFunction<String, List<TraceabilityCoverageReportDTO>, List<TraceabilityCoverageReportDTO>> addNoneTestCaseInfoForIssuesWithoutCoverage() {
        // Changes the given coverage list in place and returns the same list. Only issue entries
        // are touched; Confluence pages and web links are left as they are. Example: a JQL issue
        // with no covering test case has an empty link list and ends with one link to an empty
        // test case.
        return (tql, coverage) -> {
            coverage.stream()
                    .filter(c -> c.getIssue() != null)
                    .filter(c -> c.getTraceLinks().stream().noneMatch(traceLink -> traceLink.getTestCase() != null))
                    .forEach(c -> c.getTraceLinks().add(new TraceLinkReportDTO(new TestCaseReportDTO())));
            return coverage;
        };
    }

    /**
     * Test cases the TQL selects (latest, non-archived versions), each with every issue, Confluence
     * page and web link it is linked to. With JQL, only test cases linked to its issues are kept.
     */
    public List<TestCaseReportDTO> buildTreeFromTestCase(String tql, String jql) {
        // Null means no JQL was given; an empty list means the JQL found nothing, so no test case
        // can qualify, and the query is skipped.
        List<String> jqlIssueIds = findIssueIds(jql);
        if (jqlIssueIds != null && jqlIssueIds.isEmpty()) {
            return new ArrayList<>();
        }

        // The last result status is left-joined, so a test case never executed is still read, with
        // null result status columns.
        TQLQueryRunner.TQLRunner query = tqlQueryRunner.select(TEST_CASE.key(), TEST_CASE.name(), TEST_CASE.projectId(),
                TEST_CASE_STATUS.name(), TEST_CASE_STATUS.i18nKey(), TEST_CASE_STATUS.color(),
                LAST_TEST_RESULT_STATUS.name(), LAST_TEST_RESULT_STATUS.i18nKey(), LAST_TEST_RESULT_STATUS.color(),
                TRACE_LINK.issueId(), TRACE_LINK.confluencePageId(), TRACE_LINK.url(), TRACE_LINK.urlDescription())
                .from(TEST_CASE)
                // The raw TQL paths in leftJoin erase the query type, so the cast restores it.
                .join(q -> (SQLQuery) new TQLJoinBuilderForTestCaseWithTraceLinks().build(q)
                        .leftJoin(TEST_CASE.lastTestResultStatus(), LAST_TEST_RESULT_STATUS))
                .with(new TQLWhereClauseFactoryForTestCase())
                .where(tql)
                .addCondition(TEST_CASE.latestVersion().isTrue())
                .addCondition(TEST_CASE.archived().isFalse().or(TEST_CASE.archived().isNull()));
        // A web link or Confluence page row has a null issue id, which fails this IN, so with JQL
        // only rows linking a test case to one of its issues remain.
        if (jqlIssueIds != null) {
            query = query.addCondition(TRACE_LINK.issueId().in(jqlIssueIds));
        }
        List<Tuple> rows = query.execute();
        // Read before the loop, so every test case built below can fall back to its project's
        // default status.
        List<StatusReportDTO> defaultStatuses = getDefaultStatuses(rows);

        // Keeps the order in which test cases first appear in the rows; each key is built once,
        // from its first row.
        Map<String, TestCaseReportDTO> testCasesByKey = new LinkedHashMap<>();
        rows.forEach(row -> {
            // Only the test case of the link built from the row is kept; later rows of the same
            // key only add targets to it.
            TestCaseReportDTO testCase = testCasesByKey.computeIfAbsent(row.get(TEST_CASE.key()),
                    key -> TraceLinkReportDTO.createForTupleWithTestCase(row, defaultStatuses).getTestCase());
            TraceLinkReportDTO target = createTarget(row);
            // A row with no issue, page or url leaves the test case listed with no coverage.
            if (target != null) {
                testCase.addCoverage(target);
            }
        });

        // Test cases with no targets have null coverage and are skipped here.
        List<TraceLinkReportDTO> targets = testCasesByKey.values().stream()
                .filter(testCase -> testCase.getCoverage() != null)
                .flatMap(testCase -> testCase.getCoverage().stream())
                .collect(Collectors.toList());
        // Issue and page details are filled in one batch each, after all rows are read, on the
        // same DTOs the test cases hold.
        decorateIssues(targets.stream().map(TraceLinkReportDTO::getIssue).filter(Objects::nonNull).collect(Collectors.toList()));
        decorateConfluencePages(targets.stream().map(TraceLinkReportDTO::getConfluencePage).filter(Objects::nonNull).collect(Collectors.toList()));

        return new ArrayList<>(testCasesByKey.values());
    }

    /**
     * One entry per covered target, in the order first read; with JQL, the JQL's issues in its
     * order, uncovered ones with no links. Issues Jira no longer has are left out.
     */
    private List<TraceabilityCoverageReportDTO> buildCoverage(String tql, String jql, boolean withTestRunsAndTestPlans) {
        // Same JQL rule as in buildTreeFromTestCase: an empty id list ends the build with no
        // coverage.
        List<String> jqlIssueIds = findIssueIds(jql);
        if (jqlIssueIds != null && jqlIssueIds.isEmpty()) {
            return new ArrayList<>();
        }

        // Keyed by the target DTO, whose equality is the issue id, the page id or the url and
        // description; DTOs of different kinds are never equal.
        Map<Object, TraceabilityCoverageReportDTO> coverageByTarget = new LinkedHashMap<>();
        // Seeding the JQL's issues first fixes their order and lists uncovered issues with an
        // empty link list; rows below reuse these entries through id equality.
        if (jqlIssueIds != null) {
            jqlIssueIds.forEach(issueId -> {
                IssueReportDTO issue = new IssueReportDTO();
                issue.setId(issueId);
                coverageByTarget.put(issue, createCoverage(issue, null, null));
            });
        }

        // With JQL given, rows are also kept to links to its issues, so pages and web links drop
        // out.
        List<Tuple> rows = findTestCaseCoverage(tql, jqlIssueIds);
        List<StatusReportDTO> defaultStatuses = getDefaultStatuses(rows);
        rows.forEach(row -> {
            TraceLinkReportDTO target = createTarget(row);
            if (target == null) {
                return;
            }
            // The key follows the same precedence as createTarget: issue, then page, then web
            // link.
            Object key = target.getIssue() != null ? target.getIssue()
                    : target.getConfluencePage() != null ? target.getConfluencePage() : target.getWebLink();
            // Example: rows (issue 7, TC-1) and (issue 7, TC-2) give one entry for issue 7 with
            // two test case links, in row order.
            coverageByTarget.computeIfAbsent(key, k -> createCoverage(target.getIssue(), target.getConfluencePage(), target.getWebLink()))
                    .getTraceLinks().add(TraceLinkReportDTO.createForTupleWithTestCase(row, defaultStatuses));
        });

        List<TraceabilityCoverageReportDTO> coverage = new ArrayList<>(coverageByTarget.values());
        // Only issue targets take part in the run and plan lookup and in the Jira decoration.
        List<IssueReportDTO> issues = coverage.stream()
                .map(TraceabilityCoverageReportDTO::getIssue)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // The lookup is skipped when there are no issues, so the DAO is never given an empty id
        // list.
        if (withTestRunsAndTestPlans && !issues.isEmpty()) {
            // The DAO also returns the issue's links to test results, which have neither a run nor
            // a plan; those are not part of the tree.
            Map<IssueReportDTO, List<TraceLinkReportDTO>> testRunAndTestPlanTraceLinks = traceLinkReportDAO.findTestRunAndTestPlanTraceLinksFor(
                    issues.stream().map(IssueReportDTO::getId).collect(Collectors.toList()));
            // Run and plan links are appended after the test case links of the same issue; the
            // lookup is by issue id equality.
            coverage.stream()
                    .filter(c -> c.getIssue() != null && testRunAndTestPlanTraceLinks.containsKey(c.getIssue()))
                    .forEach(c -> testRunAndTestPlanTraceLinks.get(c.getIssue()).stream()
                            .filter(traceLink -> traceLink.getTestRun() != null || traceLink.getTestPlan() != null)
                            .forEach(c.getTraceLinks()::add));
        }

        // Must run before the removal below, which relies on the key set here: an issue Jira does
        // not return stays without a key.
        decorateIssues(issues);
        decorateConfluencePages(coverage.stream()
                .map(TraceabilityCoverageReportDTO::getConfluencePage)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
        // Uncovered JQL issues that Jira does know stay, with no links.
        coverage.removeIf(c -> c.getIssue() != null && c.getIssue().getKey() == null);

        return coverage;
    }

    /**
     * Coverage links of the test cases the TQL selects: latest, non-archived versions only. The
     * where-clause factory widens project conditions to the linked runs and plans.
     */
    private List<Tuple> findTestCaseCoverage(String tql, List<String> jqlIssueIds) {
        // Only links that start from a test case and whose type has the coverage system key are
        // read; links to runs or plans come from the DAO instead.
        TQLQueryRunner.TQLRunner query = tqlQueryRunner.select(TRACE_LINK.issueId(), TRACE_LINK.confluencePageId(),
                TRACE_LINK.url(), TRACE_LINK.urlDescription(),
                TEST_CASE.key(), TEST_CASE.name(), TEST_CASE.projectId(),
                TEST_CASE_STATUS.name(), TEST_CASE_STATUS.i18nKey(), TEST_CASE_STATUS.color(),
                LAST_TEST_RESULT_STATUS.name(), LAST_TEST_RESULT_STATUS.i18nKey(), LAST_TEST_RESULT_STATUS.color())
                .from(TRACE_LINK)
                .join(new TQLJoinBuilderForTraceLink())
                .with(TQLWhereClauseFactoryForTraceabilityTreeReport.createFactory())
                .where(tql)
                .addCondition(TRACE_LINK.testCaseId().isNotNull())
                .addCondition(TRACE_LINK_TYPE.systemKey().eq(TraceLinkTypeEntity.SystemKey.COVERAGE.toString()))
                .addCondition(TEST_CASE.latestVersion().isTrue())
                .addCondition(TEST_CASE.archived().isFalse().or(TEST_CASE.archived().isNull()));
        // Null issue ids fail this IN, so with JQL only issue links remain.
        if (jqlIssueIds != null) {
            query = query.addCondition(TRACE_LINK.issueId().in(jqlIssueIds));
        }
        return query.execute();
    }

    /**
     * Epics in the order first met, then one entry without an epic for the rest. An issue in
     * several epics is listed under each. A covered issue that is itself one of the epics gives its
     * links to that epic instead of being listed.
     */
    private List<TraceabilityEpicReportDTO> groupByEpic(List<TraceabilityCoverageReportDTO> coverage) {
        // Keyed by a fresh epic DTO with only its id set; equality on the id makes every issue of
        // one epic land in the same entry.
        Map<IssueReportDTO, TraceabilityEpicReportDTO> epicsById = new LinkedHashMap<>();
        List<TraceabilityCoverageReportDTO> withoutEpic = new ArrayList<>();

        coverage.forEach(c -> {
            // Pages and web links have no issue and always go to the no-epic group.
            List<Issue> epics = c.getIssue() == null ? new ArrayList<>() : issueDAO.getEpicsByIssueId(Long.valueOf(c.getIssue().getId()));
            if (epics.isEmpty()) {
                withoutEpic.add(c);
            }
            // An issue in two epics is added to both, so its links appear twice in the tree.
            epics.forEach(epic -> {
                IssueReportDTO epicIssue = new IssueReportDTO();
                epicIssue.setId(String.valueOf(epic.getId()));
                epicsById.computeIfAbsent(epicIssue, e -> {
                    TraceabilityEpicReportDTO epicReportDTO = new TraceabilityEpicReportDTO();
                    epicReportDTO.setEpic(e);
                    return epicReportDTO;
                }).addIssue(c);
            });
        });

        // Runs only after every entry has been placed, since an epic may be met after its own
        // coverage entry. Example: covered epic E (id 50) has no epic, and story S is in E. The
        // first pass leaves {50: [S]} and withoutEpic [E]; here E's links join epic 50 and E
        // leaves the list. A covered epic that has an epic of its own stays listed under that
        // parent.
        withoutEpic.removeIf(c -> {
            TraceabilityEpicReportDTO epic = c.getIssue() == null ? null : epicsById.get(c.getIssue());
            if (epic != null) {
                epic.addTraceLinks(c.getTraceLinks());
            }
            return epic != null;
        });

        // The map keys are the same instances given to setEpic, so decorating them fills the epics
        // in the result.
        decorateIssues(new ArrayList<>(epicsById.keySet()));

        List<TraceabilityEpicReportDTO> result = new ArrayList<>(epicsById.values());
        // The no-epic entry has no epic set, comes last, and is added only when something is left
        // in it.
        if (!withoutEpic.isEmpty()) {
            TraceabilityEpicReportDTO noEpic = new TraceabilityEpicReportDTO();
            noEpic.setIssues(withoutEpic);
            result.add(noEpic);
        }
        return result;
    }

    /**
     * Moves the links of each epic's issues up to the epic, each test case, run or plan once.
     */
    private List<TraceabilityEpicReportDTO> withoutIssueLevel(List<TraceabilityEpicReportDTO> epics) {
        // Changes the given epics in place; the issue list is cleared after its links are moved.
        epics.forEach(epic -> {
            if (epic.getIssues() != null) {
                epic.getIssues().forEach(issue -> epic.addTraceLinks(issue.getTraceLinks()));
                epic.setIssues(null);
            }
            // distinctByKey keeps the first link of each key. Example: two stories of one epic
            // both covered by TC-1 leave a single TC-1 link.
            if (epic.getTraceLinks() != null) {
                epic.setTraceLinks(epic.getTraceLinks().stream()
                        .filter(distinctByKey(TraceabilityTreeReport::traceLinkTargetKey))
                        .collect(Collectors.toList()));
            }
        });
        return epics;
    }

    /**
     * The prefix keeps a test case, a run and a plan with the same key text apart. A link with
     * none of the three yields "testPlan:null", so all such links share one key.
     */
    private static String traceLinkTargetKey(TraceLinkReportDTO traceLink) {
        if (traceLink.getTestCase() != null) {
            return "testCase:" + traceLink.getTestCase().getKey();
        }
        return traceLink.getTestRun() != null ? "testRun:" + traceLink.getTestRun().getKey()
                : "testPlan:" + (traceLink.getTestPlan() == null ? null : traceLink.getTestPlan().getKey());
    }

    /**
     * The link's target: the Jira issue, else the Confluence page, else the web link; null when the
     * row has no link.
     */
    private TraceLinkReportDTO createTarget(Tuple row) {
        // Only one target kind is set on the returned link, even if the row holds values for
        // several.
        TraceLinkReportDTO target = new TraceLinkReportDTO();
        if (row.get(TRACE_LINK.issueId()) != null) {
            IssueReportDTO issue = new IssueReportDTO();
            issue.setId(row.get(TRACE_LINK.issueId()));
            target.setIssue(issue);
        } else if (row.get(TRACE_LINK.confluencePageId()) != null) {
            ConfluencePageReportDTO confluencePage = new ConfluencePageReportDTO();
            confluencePage.setPageId(row.get(TRACE_LINK.confluencePageId()));
            target.setConfluencePage(confluencePage);
        } else if (row.get(TRACE_LINK.url()) != null) {
            WebLinkReportDTO webLink = new WebLinkReportDTO();
            webLink.setUrl(row.get(TRACE_LINK.url()));
            // The description is copied even when null; the url alone decides that the row is a
            // web link.
            webLink.setDescription(row.get(TRACE_LINK.urlDescription()));
            target.setWebLink(webLink);
        } else {
            return null;
        }
        return target;
    }

    /**
     * Starts with an empty, changeable link list, which the callers append to.
     */
    private TraceabilityCoverageReportDTO createCoverage(IssueReportDTO issue, ConfluencePageReportDTO confluencePage, WebLinkReportDTO webLink) {
        TraceabilityCoverageReportDTO coverage = new TraceabilityCoverageReportDTO();
        coverage.setIssue(issue);
        coverage.setConfluencePage(confluencePage);
        coverage.setWebLink(webLink);
        coverage.setTraceLinks(new ArrayList<>());
        return coverage;
    }

    /**
     * Null when no JQL is given; otherwise the ids of every issue it finds, as the trace links
     * store them.
     */
    private List<String> findIssueIds(String jql) {
        // A blank or whitespace-only JQL counts as no JQL at all, never as a query that finds
        // nothing.
        if (jql == null || jql.trim().isEmpty()) {
            return null;
        }
        // Ids become strings because trace links store issue ids as strings; the IN conditions and
        // the seeded issue DTOs compare them as such.
        return jqlQueryRunner.findIssueIds(jql).stream().map(String::valueOf).collect(Collectors.toList());
    }

    /**
     * Default result status of each project of the rows' test cases, shown for a test case never
     * executed.
     */
    private List<StatusReportDTO> getDefaultStatuses(List<Tuple> rows) {
        // Going through toString lets the id parse whatever numeric type the column returns; each
        // project is asked for once.
        List<Long> projectIds = rows.stream()
                .map(row -> Long.valueOf(row.get(TEST_CASE.projectId()).toString()))
                .distinct()
                .collect(Collectors.toList());
        // The DAO is not called when there are no rows.
        return projectIds.isEmpty() ? new ArrayList<>() : testResultStatusDAO.getDefaultStatusByProjectIds(projectIds);
    }

    private void decorateIssues(List<IssueReportDTO> issues) {
        // Called for every list, even an empty one, unlike decorateConfluencePages.
        jiraDependenciesResolver.addIssueKeysTypeAndStatus(issues);
    }

    private void decorateConfluencePages(List<ConfluencePageReportDTO> confluencePages) {
        // The resolver is not called with an empty list.
        if (!confluencePages.isEmpty()) {
            jiraDependenciesResolver.addConfluencePageNames(confluencePages);
        }
    }
}
