/*
 * Builds a paginated traceability report made of issue trees. A JQL query picks the root issues.
 * Each root grows into a tree by following issue links whose issue types match a dash-separated
 * list of level types. Every node then gets its linked test cases, test runs and test plans, each
 * test case gets its test results, and each result gets the issues reported against it, all
 * fetched by a few batched queries over ids gathered from every tree at once. The order in build
 * matters: trees must exist before their ids can be collected, and links must be attached before
 * the coverage filter prunes the trees.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTraceLink;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.service.jql.JQLQueryRunner;
import com.briledex.testmanager.service.model.UTCDateAdapter;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.briledex.testmanager.service.reports.utils.TQLWhereClauseFactoryForTraceabilityTreeReport;
import com.briledex.testmanager.utils.CompatibilityUtils;
import com.querydsl.core.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.stereotype.Component;

/**
 * The fields hold only injected collaborators; each call to build creates its own branches and
 * DTOs, so no report data is kept between calls.
 */
@Component
public class TraceabilityCustomTreeReport {

    /**
     * Chooses how finished trees are pruned: BOTH keeps everything, COVERED keeps only issues with
     * at least one linked test case, and NOT_COVERED keeps only those with none.
     */
    public enum CoverageSettingOptions {
        BOTH, COVERED, NOT_COVERED
    }

    /**
     * Largest allowed difference between maxResults and startAt; validateFilterMaxRange rejects
     * anything above it, and the exception message quotes it.
     */
    public static final int MAX_RANGE = 99;
    private JQLQueryRunner jqlQueryRunner;
    private DatabaseAccessor databaseAccessor;
    private IssueLinkManager issueLinkManager;
    private TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;
    private final IssueDAO issueDAO;

    @Inject
    public TraceabilityCustomTreeReport(JQLQueryRunner jqlQueryRunner, DatabaseAccessor databaseAccessor, @ComponentImport IssueLinkManager issueLinkManager, TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver, IssueDAO issueDAO) {
        this.jqlQueryRunner = jqlQueryRunner;
        this.databaseAccessor = databaseAccessor;
        this.issueLinkManager = issueLinkManager;
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.issueDAO = issueDAO;
    }

    /**
     * Runs one JQL page, grows one tree per returned issue, attaches trace data, prunes by
     * coverage and wraps the result with the paging values echoed back. startAt and maxResults
     * must be non-null because the range check unboxes them. total is the JQL total, so it counts
     * issues before coverage pruning and can exceed the number of returned roots.
     */
    public TraceabilityCustomTreeReportDTO build(String jql, String branchLevelsParam, String tql, Integer startAt, Integer maxResults, CoverageSettingOptions coverageOption) {
        validateFilterMaxRange(startAt, maxResults);
        CompatibilityUtils.CompatibilitySearchResults searchResults = jqlQueryRunner.execute(jql, startAt, maxResults);
        List<IssueBranch> issueBranches = buildIssueBranches(branchLevelsParam, searchResults.getResults());

        // Skipped for an empty page, so the trace-link query never runs with an empty id list; the
        // empty branch list still yields a report with no results.
        if (!searchResults.getResults().isEmpty()) {
            addTraceLinksToIssueBranches(tql, issueBranches);
        }

        List<IssueDTO> issueDTOS = issueBranches.stream().map(IssueBranch::getRootIssueDTO).collect(Collectors.toList());
        // Pruning must follow the trace-link step, because the coverage test reads each node's
        // test case list, which stays empty until addTraceLinksToIssues fills it.
        TraceabilityCustomTreeReportSettings.applySettings(issueDTOS, coverageOption);

        TraceabilityCustomTreeReportDTO reportDTO = new TraceabilityCustomTreeReportDTO();
        reportDTO.setResults(issueDTOS);
        reportDTO.setMaxResults(maxResults);
        reportDTO.setStartAt(startAt);
        reportDTO.setTotal(searchResults.getTotal());
        return reportDTO;
    }

    /**
     * Example: startAt 0 with maxResults 99 gives 99 and passes, while maxResults 100 gives 100
     * and throws; startAt 50 with maxResults 149 also passes.
     */
    private void validateFilterMaxRange(Integer startAt, Integer maxResults) {
        if (maxResults - startAt > MAX_RANGE) {
            throw new TraceabilityCustomTreeReportMaxRangeException(startAt, maxResults);
        }
    }

    /**
     * One parsed BranchLevels is shared by every tree. Each initial issue becomes the level-1 root
     * of its own IssueBranch, which builds the whole tree in its constructor.
     */
    private List<IssueBranch> buildIssueBranches(String branchLevelsParam, List<Issue> initialIssues) {
        BranchLevels branchLevels = new BranchLevels(branchLevelsParam);
        return initialIssues.stream().map(issue -> new IssueBranch(issue, branchLevels)).collect(Collectors.toList());
    }

    /**
     * Enrichment runs in layers: trace links by issue id, then test results for the linked test
     * case keys, then reported issues for those result keys. Lower layers are attached to their
     * owners first, and the links are attached to the tree nodes last. The same DTO objects are
     * shared between the maps and the nodes, so anything set on a test case in the map shows
     * through every node that holds it.
     */
    private void addTraceLinksToIssueBranches(String tql, List<IssueBranch> branches) {
        // Flattens every node of every tree, not only the roots, so child issues get their links
        // from the same single query. The ids become strings to match the string keys of the
        // trace-link map.
        List<String> allIssueIds = branches.stream().map(IssueBranch::allIssues).flatMap(Collection::stream).map(issueDTO -> issueDTO.getId().toString()).collect(Collectors.toList());
        Map<String, List<TraceLinkDTO>> traceLinksGroupedByIssueId = getTraceLinksGroupedByIssueId(tql, allIssueIds);
        Map<String, List<TestResultDTO>> testResultsGroupedByTestCaseKey = getTestResultsGroupedByTestCaseKey(tql, traceLinksGroupedByIssueId);
        Map<String, List<IssueReportedDTO>> issuesReportedGroupedByTestResultKey = getIssuesReportedGroupedByTestResultKey(testResultsGroupedByTestCaseKey);
        addIssuesReportedToTestResults(testResultsGroupedByTestCaseKey, issuesReportedGroupedByTestResultKey);
        addTestResultsToTestCaseTraceLinks(traceLinksGroupedByIssueId, testResultsGroupedByTestCaseKey);

        branches.forEach(issueBranch -> addTraceLinksToIssues(issueBranch, traceLinksGroupedByIssueId));
    }

    /**
     * A test case with no matching results gets null from the lookup and keeps a null result list,
     * which groupExecutionResultsStatusByName filters out. Null entries made for rows with no
     * case, run or plan fail the instanceof check and are skipped.
     */
    private void addTestResultsToTestCaseTraceLinks(Map<String, List<TraceLinkDTO>> traceLinksGroupedByIssueId, Map<String, List<TestResultDTO>> testResultsGroupedByTestCaseKey) {
        traceLinksGroupedByIssueId.values().stream()
                .flatMap(Collection::stream)
                .filter(traceLinkDTO -> traceLinkDTO instanceof TestCaseDTO)
                .forEach(testCaseDTO -> {
                    List<TestResultDTO> testResultsForTestCaseKey = testResultsGroupedByTestCaseKey.get(testCaseDTO.getKey());
                    testCaseDTO.setTestResults(testResultsForTestCaseKey);
                });
    }

    /**
     * A result with no reported issues gets null from the lookup; setIssuesReported ignores that
     * and keeps its default empty list.
     */
    private void addIssuesReportedToTestResults(Map<String, List<TestResultDTO>> testResultsGroupedByTestCaseKey, Map<String, List<IssueReportedDTO>> issuesReportedGroupedByTestResultKey) {
        testResultsGroupedByTestCaseKey.values().stream().flatMap(Collection::stream).forEach(testResultDTO -> {
            List<IssueReportedDTO> issuesReportedForTestResult = issuesReportedGroupedByTestResultKey.get(testResultDTO.getKey());
            testResultDTO.setIssuesReported(issuesReportedForTestResult);
        });
    }

    /**
     * Issues with no map entry keep the empty default lists from IssueDTO, which is what makes
     * them count as not covered. Each kind of link is split out by instanceof, so a null entry
     * from the row factory lands in none of the three lists.
     */
    private void addTraceLinksToIssues(IssueBranch issueBranch, Map<String, List<TraceLinkDTO>> traceLinksByIssueId) {
        issueBranch.allIssues().forEach(issueDTO -> {
            if (traceLinksByIssueId.containsKey(issueDTO.getId().toString())) {
                List<TraceLinkDTO> traceLinksForIssue = traceLinksByIssueId.get(issueDTO.getId().toString());
                if (!traceLinksForIssue.isEmpty()) {
                    issueDTO.setTestCases(traceLinksForIssue.stream()
                            .filter(traceLinkDTO -> traceLinkDTO instanceof TestCaseDTO)
                            .map(traceLinkDTO -> (TestCaseDTO) traceLinkDTO)
                            .collect(Collectors.toList())
                    );
                    issueDTO.setTestRuns(traceLinksForIssue.stream()
                            .filter(traceLinkDTO -> traceLinkDTO instanceof TestRunDTO)
                            .map(traceLinkDTO -> (TestRunDTO) traceLinkDTO)
                            .collect(Collectors.toList())
                    );
                    issueDTO.setTestPlans(traceLinksForIssue.stream()
                            .filter(traceLinkDTO -> traceLinkDTO instanceof TestPlanDTO)
                            .map(traceLinkDTO -> (TestPlanDTO) traceLinkDTO)
                            .collect(Collectors.toList())
                    );
                }
            }
        });
    }

    /**
     * Gathers every result key across all test cases so one database query finds the issues
     * reported for all of them.
     */
    private Map<String, List<IssueReportedDTO>> getIssuesReportedGroupedByTestResultKey(Map<String, List<TestResultDTO>> testResultsByTestCaseKey) {
        List<String> testResultKeys = testResultsByTestCaseKey
                .values()
                .stream()
                .flatMap(Collection::stream)
                .map(TestResultDTO::getKey)
                .collect(Collectors.toList());

        // An issue is linked either to the test result itself or to one of its test script results
        List<Tuple> issuesReportedDuringTesting = databaseAccessor.run(connection ->
                connection.select(
                        TQLTables.TRACE_LINK.issueId(), TQLTables.TEST_RESULT.key(), TQLTables.TEST_RESULT_SUB_QUERY.key()
                )
                        .from(TQLTables.TRACE_LINK)
                        .leftJoin(TQLTables.TEST_SCRIPT_RESULT)
                        .on(TQLTables.TEST_SCRIPT_RESULT.id().eq(TQLTables.TRACE_LINK.testScriptResultId()))
                        .leftJoin(TQLTables.TEST_RESULT_SUB_QUERY)
                        .on(TQLTables.TEST_RESULT_SUB_QUERY.id().eq(TQLTables.TEST_SCRIPT_RESULT.testResultId()))
                        .leftJoin(TQLTables.TEST_RESULT)
                        .on(TQLTables.TEST_RESULT.id().eq(TQLTables.TRACE_LINK.testResultId()))
                        .where(TQLTables.TEST_RESULT.key()
                                .in(testResultKeys)
                                .or(TQLTables.TEST_RESULT_SUB_QUERY.key().in(testResultKeys)))
                        .fetch()
        );

        // A row carries the result key directly when the issue is linked to the result itself;
        // otherwise the key comes only through the script result's parent, so the grouping falls
        // back to the sub-query key. The where clause ensures at least one of the two is set. Each
        // row costs one issueDAO lookup, with the string issue id parsed as a Long.
        return issuesReportedDuringTesting.stream()
                .collect(Collectors
                        .groupingBy(i -> i.get(TQLTables.TEST_RESULT.key()) != null ? i.get(TQLTables.TEST_RESULT.key()) : i.get(TQLTables.TEST_RESULT_SUB_QUERY.key()),
                                Collectors.mapping(i -> {
                                    Issue issue = issueDAO.getIssueById(Long.valueOf(i.get(TQLTables.TRACE_LINK.issueId())));
                                    return new IssueReportedDTO(issue);
                                }, Collectors.toList())
                        )
                );
    }

    /**
     * Runs the caller's TQL over test results, narrowed to the linked test case keys and to test
     * cases that are not archived; a null archived flag counts as not archived.
     */
    private Map<String, List<TestResultDTO>> getTestResultsGroupedByTestCaseKey(String tql, Map<String, List<TraceLinkDTO>> traceLinksGroupedByIssueId) {
        List<String> testCaseKeys = traceLinksGroupedByIssueId.values()
                .stream()
                .flatMap(Collection::stream)
                .filter(traceLinkDTO -> traceLinkDTO instanceof TestCaseDTO)
                .map(TraceLinkDTO::getKey)
                .collect(Collectors.toList());

        List<Tuple> testResults = tqlQueryRunner.select(TQLTables.TEST_CASE.key(), TQLTables.TEST_RESULT.key(), TQLTables.TEST_RESULT.userKey(), TQLTables.TEST_RESULT.executionDate(),
                TQLTables.TEST_RESULT_STATUS.name(), TQLTables.TEST_RESULT_STATUS.i18nKey(), TQLTables.TEST_RESULT_STATUS.color())
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .addCondition(TQLTables.TEST_CASE.key().in(testCaseKeys))
                .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()))
                .execute();

        // Results are grouped by test case key. Each row also resolves the executing user's name
        // through jiraDependenciesResolver, so the number of name lookups grows with the number of
        // result rows.
        return testResults.stream().collect(Collectors.groupingBy(tl -> tl.get(TQLTables.TEST_CASE.key()),
                Collectors.mapping(t -> {
                    UserReportDTO userReportDTO = new UserReportDTO();
                    userReportDTO.setKey(t.get(TQLTables.TEST_RESULT.userKey()));
                    jiraDependenciesResolver.addUserName(userReportDTO);

                    // Tuple.get on the raw TQL date path gives Object, so the cast restores Date.
                    return new TestResultDTO(t.get(TQLTables.TEST_RESULT.key()), userReportDTO, (Date) t.get(TQLTables.TEST_RESULT.executionDate()), t.get(TQLTables.TEST_RESULT_STATUS.name()),
                            t.get(TQLTables.TEST_RESULT_STATUS.i18nKey()), t.get(TQLTables.TEST_RESULT_STATUS.color()));
                }, Collectors.toList())
                )
        );
    }

    /**
     * Fetches trace links for the given issue ids under the caller's TQL, using the report's own
     * where-clause factory. The two extra conditions apply only to test case links: they must
     * point at the latest version of a test case that is not archived. Rows with no test case id
     * pass both conditions, so run and plan links survive.
     */
    private Map<String, List<TraceLinkDTO>> getTraceLinksGroupedByIssueId(String tql, List<String> issueIds) {
        List<Tuple> traceLinks = tqlQueryRunner.select(TQLTables.TRACE_LINK.issueId(),
                TQLTables.TEST_CASE.key(), TQLTables.TEST_CASE.name(),
                TQLTables.TEST_RUN.key(), TQLTables.TEST_RUN.name(),
                TQLTables.TEST_PLAN.key(), TQLTables.TEST_PLAN.name())
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForTraceLink())
                .with(TQLWhereClauseFactoryForTraceabilityTreeReport.createFactory())
                .where(tql)
                .addCondition(TQLTables.TRACE_LINK.issueId().in(issueIds))
                .addCondition(TQLTables.TEST_CASE.latestVersion().isTrue().or(TQLTables.TRACE_LINK.testCaseId().isNull()))
                .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()).or(TQLTables.TRACE_LINK.testCaseId().isNull()))
                .execute();

        // Builds the DTO for whichever target is set, checking test case first, then test run,
        // then test plan. A row with none of the three keys maps to null, which stays in the list
        // and is dropped later by the instanceof filters.
        Function<Tuple, TraceLinkDTO> traceLinkDTOFactoryFn = traceLink -> {

            if (traceLink.get(TQLTables.TEST_CASE.key()) != null) {
                return new TestCaseDTO(traceLink.get(TQLTables.TEST_CASE.key()), traceLink.get(TQLTables.TEST_CASE.name()));
            } else if (traceLink.get(TQLTables.TEST_RUN.key()) != null) {
                return new TestRunDTO(traceLink.get(TQLTables.TEST_RUN.key()), traceLink.get(TQLTables.TEST_RUN.name()));
            } else if (traceLink.get(TQLTables.TEST_PLAN.key()) != null) {
                return new TestPlanDTO(traceLink.get(TQLTables.TEST_PLAN.key()), traceLink.get(TQLTables.TEST_PLAN.name()));
            } else {
                return null;
            }
        };

        // The map key is the trace link's issue id as the query returns it; it is later matched
        // against the string form of the IssueDTO ids.
        return traceLinks.stream().collect(Collectors.groupingBy(tl -> tl.get(TQLTables.TRACE_LINK.issueId()),
                Collectors.mapping(traceLinkDTOFactoryFn, Collectors.toList())
                )
        );
    }

    /**
     * Parses the level parameter by splitting on dashes, so "Epic-Story" gives two entries. The
     * entry for level n is the type required of the children added under a node at level n, and
     * maxLevel is the number of entries.
     */
    class BranchLevels {

        private List<String> issueTypes;

        BranchLevels(String branchLevels) {
            this.issueTypes = Arrays.asList(branchLevels.split("-"));
        }

        /**
         * Levels are 1-based; level 0 or a level above the entry count falls outside the list and
         * makes List.get throw IndexOutOfBoundsException.
         */
        String getIssueTypeForLevel(int level) {
            return issueTypes.get(level - 1);
        }

        private Integer maxLevel() {
            return issueTypes.size();
        }

        /**
         * True once the given level exceeds the entry count. With two entries, a node at level 3
         * is a leaf, so a tree holds at most three levels: the JQL root, then one level per entry.
         */
        private boolean isMaxBranchLevel(Integer nextBranchLevel) {
            return nextBranchLevel > maxLevel();
        }

        /**
         * Compares exact, case-sensitive type names through String.equals.
         */
        private boolean issueTypeMatchesBranchLevel(IssueType issueType, Integer branchLevel) {
            return issueType.getName().equals(getIssueTypeForLevel(branchLevel));
        }
    }

    /**
     * One tree rooted at a JQL issue. It records each issue key when that issue's node is created;
     * the record is per tree, so the same issue can still appear in several trees.
     */
    class IssueBranch {
        private final IssueDTO rootIssueDTO;
        private List<String> addedIssueKeys = new ArrayList<>();

        /**
         * The root is built at level 1 without any type check; only its descendants must match the
         * configured types.
         */
        IssueBranch(Issue rootIssueDTO, BranchLevels branchLevels) {
            this.rootIssueDTO = build(rootIssueDTO, branchLevels, 1);
        }

        /**
         * Depth-first. The key is recorded before children are searched, so an ancestor reached
         * again through a link loop is filtered out instead of being nested under itself. Past the
         * last level the node is returned without any link lookups.
         */
        private IssueDTO build(Issue issue, BranchLevels branchLevels, Integer currentLevel) {
            addedIssueKeys.add(issue.getKey());
            IssueDTO issueDTO = new IssueDTO(issue, currentLevel);
            if (branchLevels.isMaxBranchLevel(currentLevel)) {
                return issueDTO;
            }

            // Children are chosen by the type for the current level and built one level deeper.
            getChildIssuesFor(issueDTO, branchLevels, currentLevel).forEach(childIssue -> {
                IssueDTO childIssueDTO = build(childIssue, branchLevels, currentLevel + 1);
                issueDTO.addIssue(childIssueDTO);
            });

            return issueDTO;
        }

        boolean isIssuePresentInBranch(Issue issue) {
            return addedIssueKeys.contains(issue.getKey());
        }

        /**
         * Returns nodes in pre-order: each node, then each child's subtree in the order the
         * children were added.
         */
        List<IssueDTO> allIssues() {
            return issueIdsStartingFrom(rootIssueDTO);
        }

        private List<IssueDTO> issueIdsStartingFrom(IssueDTO issueDTO) {
            if (issueDTO.hasNoChildren()) {
                // The lists are built as anonymous ArrayList subclasses with instance
                // initializers; each call returns a fresh list.
                return new ArrayList<IssueDTO>() {{
                    add(issueDTO);
                }};
            }
            return new ArrayList<IssueDTO>() {{
                add(issueDTO);
                issueDTO.getIssues().forEach(childIssue -> {
                    addAll(issueIdsStartingFrom(childIssue));
                });
            }};

        }

        /**
         * Candidates are all issues linked to this node in either direction. A candidate is kept
         * when its type name matches the entry for currentLevel and its key is not yet recorded in
         * this tree. A candidate with no issue type makes requireNonNull throw
         * NullPointerException.
         */
        private List<Issue> getChildIssuesFor(IssueDTO issueDTO, BranchLevels branchLevels, Integer currentLevel) {
            ArrayList<Issue> childIssues = getIssuesFromIssueLinks(issueDTO);
            return childIssues.stream()
                    .filter((Issue issue) -> {
                        boolean issueTypeMatchesBranchLevel = branchLevels.issueTypeMatchesBranchLevel(Objects.requireNonNull(issue.getIssueType()), currentLevel);
                        // Despite its name, this variable is true when the issue is not yet in the
                        // branch.
                        boolean isIssuePresentInBranch = !isIssuePresentInBranch(issue);
                        return issueTypeMatchesBranchLevel && isIssuePresentInBranch;
                    }).collect(Collectors.toList());
        }

        private ArrayList<Issue> getIssuesFromIssueLinks(IssueDTO issueDTO) {
            // Inward links contribute their source issue and outward links their destination, so
            // link direction does not matter; inward issues come first in the list.
            List<Issue> inwardIssues = issueLinkManager.getInwardLinks(issueDTO.getId()).stream().map(IssueLink::getSourceObject).collect(Collectors.toList());
            List<Issue> outwardIssues = issueLinkManager.getOutwardLinks(issueDTO.getId()).stream().map(IssueLink::getDestinationObject).collect(Collectors.toList());

            return new ArrayList<Issue>() {{
                addAll(inwardIssues);
                addAll(outwardIssues);
            }};
        }

        IssueDTO getRootIssueDTO() {
            return rootIssueDTO;
        }
    }

    /**
     * Prunes the built trees in place according to the chosen coverage option.
     */
    static class TraceabilityCustomTreeReportSettings {


        /**
         * At each level this removes the issues that fail the option, then recurses into the
         * survivors' children, so a removed issue takes its whole subtree with it. Example: with
         * COVERED, a root with two test cases and a child with none keeps the root and drops the
         * child; NOT_COVERED on the same tree drops the root and, with it, the child. BOTH returns
         * at once without walking the tree.
         */
        private static void applyCoverageSetting(ArrayList<IssueDTO> issueDTOS, CoverageSettingOptions coverageSetting) {

            switch (coverageSetting) {
                case COVERED:
                    issueDTOS.removeIf(issueDTO -> issueDTO.getTestCases().isEmpty());
                    break;
                case NOT_COVERED:
                    issueDTOS.removeIf(issueDTO -> !issueDTO.getTestCases().isEmpty());
                    break;
                default:
                    return;
            }

            for (IssueDTO issueDTO : issueDTOS) {
                applyCoverageSetting((ArrayList<IssueDTO>) issueDTO.getIssues(), coverageSetting);
            }

        }


        /**
         * Entry point used by build; the root list it receives is edited in place, so removed
         * roots vanish from the report.
         */
        static void applySettings(List<IssueDTO> issueDTOS, CoverageSettingOptions coverageSetting) {
            applyCoverageSetting((ArrayList<IssueDTO>) issueDTOS, coverageSetting);
        }
    }

    /**
     * Response wrapper: one page of root trees, the paging values passed to build, and the JQL
     * total.
     */
    @XmlRootElement
    @XmlAccessorType
    public class TraceabilityCustomTreeReportDTO {
        private Integer startAt;
        private Integer maxResults;
        private Integer total;
        private List<IssueDTO> results;

        public Integer getMaxResults() {
            return maxResults;
        }

        public void setMaxResults(Integer maxResults) {
            this.maxResults = maxResults;
        }

        public List<IssueDTO> getResults() {
            return results;
        }

        public void setResults(List<IssueDTO> results) {
            this.results = results;
        }

        public Integer getStartAt() {
            return startAt;
        }

        public void setStartAt(Integer startAt) {
            this.startAt = startAt;
        }

        public Integer getTotal() {
            return total;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }
    }

    /**
     * One tree node wrapping an issue, with its level and the child nodes and trace targets
     * attached during the build. The trace lists start empty and are replaced, not merged, by
     * their setters.
     */
    @XmlRootElement
    @XmlAccessorType
    public class IssueDTO {

        private Issue issue;
        private List<IssueDTO> issues = new ArrayList<>();
        private List<TestCaseDTO> testCases = new ArrayList<>();
        private List<TestRunDTO> testRuns = new ArrayList<>();
        private List<TestPlanDTO> testPlans = new ArrayList<>();
        /**
         * 1 for a root, and one more for each level below it.
         */
        private int level;

        IssueDTO(Issue issue, int level) {
            this.issue = issue;
            this.level = level;
        }

        /**
         * Left out of XML binding; the numeric id is used internally for link and trace-link
         * lookups.
         */
        @XmlTransient
        public Long getId() {
            return issue.getId();
        }

        public String getKey() {
            return issue.getKey();
        }

        public String getIconUrl() {
            if (issue == null || issue.getIssueType() == null)
                return null;

            return issue.getIssueType().getCompleteIconUrl();
        }

        public String getType() {
            if (issue == null || issue.getIssueType() == null)
                return null;

            return issue.getIssueType().getName();
        }

        public String getName() {

            return issue.getSummary();
        }

        public List<IssueDTO> getIssues() {

            return issues;
        }

        void addIssue(IssueDTO issue) {
            this.issues.add(issue);
        }

        public Integer getLevel() {
            return level;
        }

        /**
         * The null check sits beside isEmpty, so a missing child list also makes the node a leaf.
         */
        boolean hasNoChildren() {
            return getIssues() == null || getIssues().isEmpty();
        }

        public List<TestCaseDTO> getTestCases() {
            return testCases;
        }

        public void setTestCases(List<TestCaseDTO> testCases) {
            this.testCases = testCases;
        }

        public List<TestRunDTO> getTestRuns() {
            return testRuns;
        }

        public void setTestRuns(List<TestRunDTO> testRuns) {
            this.testRuns = testRuns;
        }

        public List<TestPlanDTO> getTestPlans() {
            return testPlans;
        }

        public void setTestPlans(List<TestPlanDTO> testPlans) {
            this.testPlans = testPlans;
        }

        /**
         * Computed on every call, so it reflects the test cases attached when it is read; test
         * runs and test plans do not contribute.
         */
        public List<ExecutionResultStatusDTO> getExecutionResultStatuses() {
            return groupExecutionResultsStatusByName();
        }

        /**
         * Counts the results of all linked test cases by status name and pairs each count with the
         * first status seen under that name. Example: results Pass, Fail, Pass give two entries,
         * Pass with 2 and Fail with 1, in the order the grouping map yields its keys. Test cases
         * whose results were never set are skipped.
         */
        private List<ExecutionResultStatusDTO> groupExecutionResultsStatusByName() {
            List<ExecutionResultStatusDTO> executionResultStatusDTOS = new ArrayList<>();
            List<StatusDTO> statusDTOS = testCases.stream()
                    .filter(testCaseDTO -> testCaseDTO.getTestResults() != null).map(TraceLinkDTO::getTestResults)
                    .flatMap(testResultDTOS -> testResultDTOS.parallelStream()
                    .map(TestResultDTO::getStatus))
                    .collect(Collectors.toList());

            Map<String, Long> statusGroupedByName = statusDTOS.stream()
                    .collect(Collectors.groupingBy(StatusDTO::getName, Collectors.counting()));

            statusGroupedByName.keySet().stream().forEach(name -> {
                int count = statusGroupedByName.get(name).intValue();
                Optional<StatusDTO> statusDTO = statusDTOS.parallelStream().filter(s -> s.getName()
                        .equals(name)).findFirst();
                statusDTO.ifPresent(s -> executionResultStatusDTOS.add(new ExecutionResultStatusDTO(count, s)));
            });

            return executionResultStatusDTOS;
        }
    }

    /**
     * Pairs a status with the number of results that carry it.
     */
    @XmlRootElement
    @XmlAccessorType
    public class ExecutionResultStatusDTO {
        private int quantity;
        private StatusDTO status;

        public ExecutionResultStatusDTO(int quantity, StatusDTO status) {
            this.quantity = quantity;
            this.status = status;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public StatusDTO getStatus() {
            return status;
        }

        public void setStatus(StatusDTO statusDTO) {
            this.status = statusDTO;
        }
    }

    /**
     * Common base for the three trace targets: the key and name from the trace-link row, plus test
     * results, which only test cases receive.
     */
    abstract class TraceLinkDTO {
        private String key;
        private String name;
        /**
         * Null until set; for a test case it stays null when no result matched its key.
         */
        private List<TestResultDTO> testResults;

        public TraceLinkDTO(String key, String name){
            this.key = key;
            this.name = name;
        }

        public String getKey(){
            return key;
        }

        public String getName(){
            return name;
        }

        public void setTestResults(List<TestResultDTO> testResults) {
            this.testResults = testResults;
        }

        public List<TestResultDTO> getTestResults() {
            return testResults;
        }
    }

    @XmlRootElement
    @XmlAccessorType
    public class TestCaseDTO extends TraceLinkDTO {
        public TestCaseDTO(String key, String name) {
            super(key, name);
        }
    }

    @XmlRootElement
    @XmlAccessorType
    public class TestRunDTO extends TraceLinkDTO{

        TestRunDTO(String key, String name) {
            super(key, name);
        }
    }

    @XmlRootElement
    @XmlAccessorType
    public class TestPlanDTO extends TraceLinkDTO{
        TestPlanDTO(String key, String name) {
            super(key, name);
        }
    }

    @XmlRootElement
    @XmlAccessorType
    public class TestResultDTO {

        private String key;
        private UserReportDTO user;
        private final Date executionDate;
        private StatusDTO status;
        private List<IssueReportedDTO> issuesReported = new ArrayList<>();

        public TestResultDTO(String key, UserReportDTO user, Date executionDate, String statusName,
                             String statusI18nKey, String statusColor) {
            this.key = key;
            this.user = user;
            this.executionDate = executionDate;
            this.status = new StatusDTO(statusName, statusI18nKey, statusColor);
        }

        public String getKey() {
            return key;
        }

        public UserReportDTO getUser() {
            return user;
        }

        /**
         * The date is marshalled through UTCDateAdapter rather than the default Date mapping.
         */
        @XmlJavaTypeAdapter(UTCDateAdapter.class)
        public Date getExecutionDate() {
            return executionDate;
        }

        public StatusDTO getStatus() {
            return status;
        }

        public List<IssueReportedDTO> getIssuesReported() {
            return issuesReported;
        }

        /**
         * A null argument is ignored, so the list is never null and stays empty by default.
         */
        void setIssuesReported(List<IssueReportedDTO> issuesReported) {

            if (issuesReported != null)
                this.issuesReported = issuesReported;
        }
    }

    @XmlRootElement
    @XmlAccessorType
    public class StatusDTO {
        private String name;
        private String i18nKey;
        private String color;

        StatusDTO(String name, String i18nKey, String color) {
            this.name = name;
            this.i18nKey = i18nKey;
            this.color = color;
        }

        public String getName() {
            return name;
        }

        public String getI18nKey() {
            return i18nKey;
        }

        public String getColor() {
            return color;
        }
    }

    @XmlRootElement
    @XmlAccessorType
    public class IssueReportedDTO {
        private Issue issue;

        IssueReportedDTO(Issue issue) {
            this.issue = issue;
        }

        public String getKey() {
            return issue.getKey();
        }

        public String getName() {
            return issue.getSummary();
        }

        public String getIconUrl() {
            if (issue == null || issue.getIssueType() == null)
                return null;

            return issue.getIssueType().getCompleteIconUrl();
        }

        public String getType() {
            if (issue == null || issue.getIssueType() == null)
                return null;

            return issue.getIssueType().getName();
        }
    }

    /**
     * Thrown by validateFilterMaxRange; being unchecked, it propagates out of build to the caller.
     */
    public class TraceabilityCustomTreeReportMaxRangeException extends RuntimeException {
        TraceabilityCustomTreeReportMaxRangeException(Integer startAt, Integer maxResults) {
            super(new StringBuilder().append("Max Range exception: startAt = ")
                    .append(startAt)
                    .append(" maxResults = ")
                    .append(maxResults)
                    .append(". Choose a range bellow or equal to ")
                    .append(MAX_RANGE).toString());
        }
    }
}
