/*
 * Builds the data for a report of issues reported during testing by running queries over trace
 * links and grouping the linked issue ids by one dimension each: user, component, project,
 * coverage target, test plan, environment, iteration, test run, version, folder, test result or
 * epic of the covered issue. Most public methods pass the caller's TQL string through
 * TQLQueryRunner with the test-result where-clause factory, while groupedByTestResult runs plain
 * SQL in partitions through DatabaseAccessor. Groupers that return List<Issue> resolve each id
 * through IssueDAO row by row, drop ids that resolve to nothing and keep each list free of
 * duplicates; the rest return the query tuples grouped by a column value.
 */
package com.briledex.testmanager.service.reports.dao;

import com.zaldaria.tm4j.reports.dto.ComponentReportDTO;
import com.zaldaria.tm4j.reports.dto.ConfluencePageReportDTO;
import com.zaldaria.tm4j.reports.dto.FolderReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByCoverageReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.reports.dto.WebLinkReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForIssuesReported;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForIssuesReportedScorecardByCoverage;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultIssuesByTestPlan;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.google.common.primitives.Longs;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.SQLQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.HashedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class IssuesReportedDuringTestingReportDAO {

    /**
     * Builds and runs the TQL select, join and where chains used by every public method except
     * groupedByTestResult.
     */
    private final TQLQueryRunner tqlQueryRunner;
    /**
     * Used only by the partition query in findAllTraceLinksByTestResultIdsFunction.
     */
    private final DatabaseAccessor databaseAccessor;
    /**
     * Resolves issue ids to Issue objects and covered issues to their epics, one call per result
     * row.
     */
    private final IssueDAO issueDAO;

    @Autowired
    public IssuesReportedDuringTestingReportDAO(TQLQueryRunner tqlQueryRunner,
                                                DatabaseAccessor databaseAccessor,
                                                IssueDAO issueDAO) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.databaseAccessor = databaseAccessor;
        this.issueDAO = issueDAO;
    }

    /**
     * The caller's userColumn is both selected and used as the grouping key, so the same query can
     * group by any user column on the joined tables.
     */
    public Map<UserReportDTO, List<Issue>> groupedByUser(String tql, StringPath userColumn) {

        List<Tuple> issues = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId(), userColumn)
                .from(TQLTables.TRACE_LINK)
                .with(new TQLWhereClauseFactoryForTestResult())
                .join(new TQLJoinBuilderForIssuesReported())
                .where(tql)
                .execute();

        return buildGroupByUser(issues, userColumn);
    }

    /**
     * Each row makes a fresh UserReportDTO holding only the key, so rows fall into one entry only
     * through the DTO's equals and hashCode. Rows whose issue id resolves to no Issue are skipped,
     * so a user whose issues all fail to resolve gets no entry at all. Example: rows (u1, "10"),
     * (u1, "10"), (u1, "11") give u1 -> [issue 10, issue 11].
     */
    private Map<UserReportDTO, List<Issue>> buildGroupByUser(List<Tuple> results, StringPath userColumn) {
        Map<UserReportDTO, List<Issue>> groupBy = new HashMap<>();

        results.stream().forEach(result -> {
            UserReportDTO user = new UserReportDTO();
            user.setKey(result.get(userColumn));

            // The issue id must be a numeric string, since getIssueByIssueId parses it with
            // Long.parseLong.
            Issue issue = getIssueByIssueId(result.get(TQLTables.TRACE_LINK.issueId()));
            if(issue != null) {
                if (groupBy.containsKey(user)) {
                    groupBy.get(user).add(issue);
                } else {
                    groupBy.put(user, new ArrayList<Issue>() {{
                        add(issue);
                    }});
                }
                // Rebuilds the list with distinct() after every add, which keeps it duplicate-free
                // by Issue.equals when one issue is linked from several results.
                groupBy.put(user, groupBy.get(user)
                        .stream()
                        .distinct()
                        .collect(Collectors.toList()));
            }
        });

        return groupBy;
    }

    /**
     * Groups by the component of the test case behind each linked test result.
     */
    public Map<ComponentReportDTO, List<Issue>> groupedByComponent(String tql) {
        List<Tuple> issues = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId(), TQLTables.TEST_CASE.componentId())
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .execute();

        return buildGroupByComponent(issues);
    }

    /**
     * Same accumulation as buildGroupByUser, with the key built from the test case component id
     * instead of a user key.
     */
    private Map<ComponentReportDTO, List<Issue>> buildGroupByComponent(List<Tuple> results) {
        Map<ComponentReportDTO, List<Issue>> groupBy = new HashMap<>();
        results.stream().forEach(result -> {
            ComponentReportDTO component = new ComponentReportDTO();
            component.setId(result.get(TQLTables.TEST_CASE.componentId()));

            Issue issue = getIssueByIssueId(result.get(TQLTables.TRACE_LINK.issueId()));
            if(issue != null) {
                if (groupBy.containsKey(component)) {
                    groupBy.get(component).add(issue);
                } else {
                    groupBy.put(component, new ArrayList<Issue>() {{
                        add(issue);
                    }});
                }
                groupBy.put(component, groupBy.get(component).stream().distinct().collect(Collectors.toList()));
            }
        });
        return groupBy;
    }

    /**
     * Returns the raw tuples without resolving or deduplicating issues, so an issue linked from
     * two results of one project appears twice. The project id is read through toString and
     * parsed, so an Integer 7 becomes 7L; a null project id would fail here.
     */
    public Map<Long, List<Tuple>> groupedByProject(String tql) {
        List<Tuple> issues = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId(), TQLTables.TEST_CASE.projectId())
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .execute();

        return issues
                .stream()
                .collect(Collectors.groupingBy(i -> Long.valueOf(i.get(TQLTables.TEST_CASE.projectId()).toString())));
    }

    /**
     * Selects the coverage target of the test case (covered issue, Confluence page id or URL) next
     * to the reported issue id, through a join builder specific to coverage.
     */
    public Map<TestResultScorecardByCoverageReportDTO, List<Issue>> groupedByCoverage(String tql) {
        List<Tuple> issues = tqlQueryRunner
                .select(TQLTables.TRACE_LINK_TEST_CASE.issueId(), TQLTables.TRACE_LINK_TEST_CASE.confluencePageId(), TQLTables.TRACE_LINK_TEST_CASE.url(), TQLTables.TRACE_LINK.issueId())
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReportedScorecardByCoverage())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .execute();

        return buildGroupByCoverage(issues);
    }

    /**
     * A test case that covers several targets yields one row per target, so the same reported
     * issue can be listed under each of those coverage keys.
     */
    private Map<TestResultScorecardByCoverageReportDTO, List<Issue>> buildGroupByCoverage(List<Tuple> results) {
        Map<TestResultScorecardByCoverageReportDTO, List<Issue>> groupBy = new HashMap<>();
        results.stream().forEach(result -> {
            TestResultScorecardByCoverageReportDTO coverage = getTestResultScorecardByCoverageReportDTO(result);
            Issue issue = getIssueByIssueId(result.get(TQLTables.TRACE_LINK.issueId()));
            if(issue != null) {
                if (groupBy.containsKey(coverage)) {
                    groupBy.get(coverage).add(issue);
                } else {
                    groupBy.put(coverage, new ArrayList<Issue>() {{
                        add(issue);
                    }});
                }
                groupBy.put(coverage, groupBy.get(coverage).stream().distinct().collect(Collectors.toList()));
            }
        });
        return groupBy;
    }

    /**
     * Sets at most one target, with precedence issue, then Confluence page, then URL. Example: a
     * row with covered issue "55" and a URL gives a DTO holding only issue 55. A row with all
     * three null gives an empty DTO.
     */
    private TestResultScorecardByCoverageReportDTO getTestResultScorecardByCoverageReportDTO(Tuple result) {
        TestResultScorecardByCoverageReportDTO testResultScorecardByCoverageReportDTO = new TestResultScorecardByCoverageReportDTO();
        if (result.get(TQLTables.TRACE_LINK_TEST_CASE.issueId()) != null) {
            IssueReportDTO issueReportDTO = new IssueReportDTO();
            issueReportDTO.setId(result.get(TQLTables.TRACE_LINK_TEST_CASE.issueId()));
            testResultScorecardByCoverageReportDTO.setIssue(issueReportDTO);
        } else if (result.get(TQLTables.TRACE_LINK_TEST_CASE.confluencePageId()) != null) {
            ConfluencePageReportDTO confluencePageReportDTO = new ConfluencePageReportDTO();
            confluencePageReportDTO.setPageId((result.get(TQLTables.TRACE_LINK_TEST_CASE.confluencePageId())));
            testResultScorecardByCoverageReportDTO.setConfluencePage(confluencePageReportDTO);
        } else if (result.get(TQLTables.TRACE_LINK_TEST_CASE.url()) != null) {
            WebLinkReportDTO webLinkReportDTO = new WebLinkReportDTO();
            webLinkReportDTO.setUrl(result.get(TQLTables.TRACE_LINK_TEST_CASE.url()));
            testResultScorecardByCoverageReportDTO.setWebLink(webLinkReportDTO);
        }
        return testResultScorecardByCoverageReportDTO;
    }

    /**
     * Groups raw tuples by test plan key; Collectors.groupingBy throws on a null key, so every row
     * must carry a test plan key.
     */
    public Map<String, List<Tuple>> groupedByTestPlan(String tql) {
        List<Tuple> issues = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId(), TQLTables.TEST_PLAN.key())
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForTestResultIssuesByTestPlan())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .execute();

        return issues
                .stream()
                .collect(Collectors.groupingBy(i -> i.get(TQLTables.TEST_PLAN.key())));
    }

    /**
     * Tuples from results without an environment have a null name and are mapped to the empty
     * string, because groupingBy rejects null keys.
     */
    public Map<String, List<Tuple>> groupedByEnvironment(String tql) {
        List<Tuple> issues = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId(), TQLTables.ENVIRONMENT.name())
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .execute();

        return issues
                .stream()
                .collect(Collectors.groupingBy(i -> i.get(TQLTables.ENVIRONMENT.name()) != null ? i.get(TQLTables.ENVIRONMENT.name()) : ""));
    }

    /**
     * The iteration id condition keeps only results whose test run has an iteration. Grouping is
     * by iteration name, so iterations sharing a name share one list.
     */
    public Map<String, List<Tuple>> groupedByIteration(String tql) {
        List<Tuple> issues = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId(), TQLTables.ITERATION.name())
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResult())
                .addCondition(TQLTables.TEST_RUN.iterationId().isNotNull())
                .where(tql)
                .execute();

        return issues
                .stream()
                .collect(Collectors.groupingBy(i -> i.get(TQLTables.ITERATION.name())));
    }

    /**
     * Only results that belong to a test run are kept, so every tuple carries a test run key for
     * grouping.
     */
    public Map<String, List<Tuple>> groupedByTestRun(String tql) {
        List<Tuple> issues = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId(), TQLTables.TEST_RUN.key())
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResult())
                .addCondition(TQLTables.TEST_RESULT.testRunId().isNotNull())
                .where(tql)
                .execute();

        return issues
                .stream()
                .collect(Collectors.groupingBy(i -> i.get(TQLTables.TEST_RUN.key())));
    }

    /**
     * The not-null condition on the version id keeps groupingBy from receiving a null key.
     */
    public Map<String, List<Tuple>> groupedByProjectVersion(String tql) {
        List<Tuple> issues = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId(), TQLTables.TEST_RUN.versionId())
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResult())
                .addCondition(TQLTables.TEST_RUN.versionId().isNotNull())
                .where(tql)
                .execute();

        return issues
                .stream()
                .collect(Collectors.groupingBy(i -> i.get(TQLTables.TEST_RUN.versionId())));
    }

    /**
     * Groups resolved issues by the folder of the test case behind each linked result.
     */
    public Map<FolderReportDTO, List<Issue>> groupedByFolder(String tql) {
        List<Tuple> results = tqlQueryRunner
                .select(TQLTables.TRACE_LINK.issueId(), TQLTables.TEST_CASE.folderId())
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .execute();
        return buildGroupByFolder(results);
    }

    /**
     * A missing folder id leaves the DTO id unset, so rows from test cases without a folder share
     * one key under the DTO's equality.
     */
    private Map<FolderReportDTO, List<Issue>> buildGroupByFolder(List<Tuple> results) {
        Map<FolderReportDTO, List<Issue>> groupBy = new HashMap<>();
        results.stream().forEach(result -> {
            FolderReportDTO folder = new FolderReportDTO();
            if (result.get(TQLTables.TEST_CASE.folderId()) != null) {
                // The folder id is read through toString and parsed to Integer, whatever numeric
                // type the column returns.
                folder.setId(Integer.valueOf(result.get(TQLTables.TEST_CASE.folderId()).toString()));
            }

            Issue issue = getIssueByIssueId(result.get(TQLTables.TRACE_LINK.issueId()));
            if(issue != null) {
                if (groupBy.containsKey(folder)) {
                    groupBy.get(folder).add(issue);
                } else {
                    groupBy.put(folder, new ArrayList<Issue>() {{
                        add(issue);
                    }});
                }
                groupBy.put(folder, groupBy.get(folder).stream().distinct().collect(Collectors.toList()));
            }
        });
        return groupBy;
    }

    /**
     * Passes the ids together with the per-partition query to QueryUtils and casts the combined
     * result back to tuples. Test result ids without any trace link get no entry. Example: a link
     * on result 5 with issue "10", a step link under result 5 with issue "10" and a link on result
     * 6 with issue "11" give {5: ["10"], 6: ["11"]}.
     */
    public Map<Integer, List<String>> groupedByTestResult(List<Integer> testResultIds) {
        List<Tuple> result = (List<Tuple>) QueryUtils.findUsingPartitionFunction(findAllTraceLinksByTestResultIdsFunction(), testResultIds);

        // Trace links attached to a script step are grouped under the test result owning that step.
        // Tuple.get on the raw TQL paths gives Object, so the cast restores the id type.
        Map<Integer, List<Tuple>> groupedByTestResult  = result.stream().collect(Collectors.groupingBy(r ->
                        (Integer) (r.get(TQLTables.TRACE_LINK.testResultId()) != null
                        ? r.get(TQLTables.TRACE_LINK.testResultId())
                        : r.get(TQLTables.TEST_SCRIPT_RESULT.testResultId()))));
        Map<Integer, List<String>> issueIdListByTestResult = new HashedMap();
        // Keeps each issue id once per test result, in the order the rows arrived.
        groupedByTestResult.forEach((testResultId, traceLinks) -> issueIdListByTestResult.put(testResultId, traceLinks.stream()
                .map(traceLink -> traceLink.get(TQLTables.TRACE_LINK.issueId()))
                .distinct()
                .collect(Collectors.toList())));

        return issueIdListByTestResult;
    }

    /**
     * Returns the query for one partition of test result ids; each call opens its own connection
     * through databaseAccessor.run.
     */
    private Function<List<?>, List<?>> findAllTraceLinksByTestResultIdsFunction() {
        return partition ->
        {
            List<Integer> testResultIdsPartition = (List<Integer>) partition;
            return databaseAccessor.run(connection ->
            {
                // The left join keeps links that have no script result, so they can still match on
                // their own testResultId.
                SQLQuery sqlQuery = connection
                    .select(TQLTables.TRACE_LINK.issueId(), TQLTables.TRACE_LINK.testResultId(), TQLTables.TEST_SCRIPT_RESULT.testResultId())
                    .from(TQLTables.TRACE_LINK)
                    .leftJoin(TQLTables.TRACE_LINK.testScriptResult(), TQLTables.TEST_SCRIPT_RESULT);
                // The raw TQL paths erase the query type, so the cast restores it.
                sqlQuery = (SQLQuery) sqlQuery
                    .where(TQLTables.TRACE_LINK.testResultId().in(testResultIdsPartition).or(TQLTables.TEST_SCRIPT_RESULT.testResultId().in(testResultIdsPartition)));

                // The or-condition matches both links on the result itself and links on one of its
                // script steps, which groupedByTestResult then folds under the owning result.
                return sqlQuery.fetch();
            });
        };
    }

    /**
     * Only trace links whose test case covers an issue are kept, and the reported issues are
     * grouped under the epic of that covered issue. The inline join mirrors a full test result
     * join chain, then inner joins the test case's coverage rows, so a test case covering several
     * issues yields one row per covered issue.
     */
    public Map<IssueReportDTO, List<Issue>> groupedByCoverageEpic(String tql) {
        List<Tuple> issues = tqlQueryRunner
                .select(TQLTables.TRACE_LINK_TEST_CASE.issueId(), TQLTables.TRACE_LINK.issueId())
                .from(TQLTables.TRACE_LINK)
                .addCondition(TQLTables.TRACE_LINK_TEST_CASE.issueId().isNotNull())
                .join(
                    // The raw TQL paths in the joins erase the query type, so the cast restores it.
                    query -> (SQLQuery) query.innerJoin(TQLTables.TEST_RESULT).on(TQLTables.TEST_RESULT.id().eq(TQLTables.TRACE_LINK.testResultId()))
                        .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE)
                        .innerJoin(TQLTables.TEST_CASE.status(), TQLTables.TEST_CASE_STATUS)
                        .innerJoin(TQLTables.TEST_RESULT.status(), TQLTables.TEST_RESULT_STATUS)
                        .leftJoin(TQLTables.TEST_CASE.priority(), TQLTables.TEST_CASE_PRIORITY)
                        .leftJoin(TQLTables.TEST_RESULT.environment(), TQLTables.ENVIRONMENT)
                        .leftJoin(TQLTables.TEST_RESULT.testRun(), TQLTables.TEST_RUN)
                        .leftJoin(TQLTables.TEST_RUN.status(), TQLTables.TEST_RUN_STATUS)
                        .leftJoin(TQLTables.TEST_RUN.iteration(), TQLTables.ITERATION)
                        .leftJoin(TQLTables.TEST_CASE.folder(), TQLTables.TEST_CASE_FOLDER)
                        .leftJoin(TQLTables.TEST_RUN.folder(), TQLTables.TEST_RUN_FOLDER)
                        .innerJoin(TQLTables.TRACE_LINK_TEST_CASE).on(TQLTables.TRACE_LINK_TEST_CASE.testCaseId().eq(TQLTables.TEST_CASE.id()))
                )
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .execute();
        return buildGroupByCoverageEpic(issues);
    }

    /**
     * Two IssueDAO calls per row: one for the covered issue's epic and one for the reported issue.
     * A covered issue without an epic gives a key with a null id, shared by all such rows under
     * the DTO's equality.
     */
    private Map<IssueReportDTO, List<Issue>> buildGroupByCoverageEpic(List<Tuple> results) {
        Map<IssueReportDTO, List<Issue>> groupBy = new HashMap<>();
        results.stream().forEach(result -> {
            IssueReportDTO issueReportDTO = new IssueReportDTO();
            issueReportDTO.setId(getEpicByIssueId(result.get(TQLTables.TRACE_LINK_TEST_CASE.issueId())));
            Issue issue = getIssueByIssueId(result.get(TQLTables.TRACE_LINK.issueId()));
            if(issue != null) {
                if (groupBy.containsKey(issueReportDTO)) {
                    groupBy.get(issueReportDTO).add(issue);
                } else {
                    groupBy.put(issueReportDTO, new ArrayList<Issue>() {{
                        add(issue);
                    }});
                }
                groupBy.put(issueReportDTO, groupBy.get(issueReportDTO).stream().distinct().collect(Collectors.toList()));
            }
        });
        return groupBy;
    }

    /**
     * Parses the id to long and takes the first returned issue, or null when none is found; a null
     * or non-numeric id throws NumberFormatException.
     */
    private Issue getIssueByIssueId(String issueId) {
        List<Issue> issuesByIds = issueDAO.getIssuesByIds(Longs.asList(Long.parseLong(issueId)));
        if(issuesByIds.isEmpty()) return null;
        return issuesByIds.get(0);
    }

    /**
     * Returns the id of the first epic as a string, or null when the issue id is null or no epic
     * is found.
     */
    private String getEpicByIssueId(String issueId) {
        if(issueId == null) return null;
        List<Issue> epicsByIssueId = issueDAO.getEpicsByIssueId(Long.valueOf(issueId));
        if(epicsByIssueId.isEmpty()) return null;
        return epicsByIssueId.get(0).getId().toString();
    }
}
