/*
 * Builds paged reports of test results that match a TQL query string. Both build and buildCustom
 * run the same two queries against the test result table, joined by TQLJoinBuilderForTestResult
 * and filtered through the where-clause factory. One query fetches the requested page, newest
 * execution first, and the other counts every match to give the total. build projects each row
 * into nested DTO beans, then decorate adds user details and reported issues through
 * JiraDependenciesResolver and ReportIssueDAO. buildCustom selects every column of eleven joined
 * tables, turns each tuple into a map holding only the requested fields, and then replaces the raw
 * user-key entries with user DTOs.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dao.ReportIssueDAO;
import com.zaldaria.tm4j.reports.displayColumns.QueryDslJsonResponder;
import com.zaldaria.tm4j.reports.dto.EnvironmentReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCaseReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsWithCustomFieldsReportDTO;
import com.zaldaria.tm4j.reports.dto.TestRunReportDTO;
import com.zaldaria.tm4j.reports.dto.TraceLinkReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.qclasses.TQLTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.core.types.dsl.StringPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public abstract class TestResultsReport
{
    private final ReportIssueDAO reportIssueDAO;
    private final JiraDependenciesResolver jiraDependenciesResolver;
    private final TQLQueryRunner tqlQueryRunner;
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    /**
     * Delegates to the full constructor with a new default where-clause factory.
     */
    public TestResultsReport(TQLQueryRunner tqlQueryRunner,
                             ReportIssueDAO reportIssueDAO,
                             JiraDependenciesResolver jiraDependenciesResolver)
    {
        this(tqlQueryRunner, reportIssueDAO, jiraDependenciesResolver, new TQLWhereClauseFactoryForTestResult());
    }

    /**
     * Stores the collaborators that both report builders share; this overload lets a different
     * where-clause factory be supplied.
     */
    public TestResultsReport(TQLQueryRunner tqlQueryRunner,
                             ReportIssueDAO reportIssueDAO,
                             JiraDependenciesResolver jiraDependenciesResolver,
                             TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory)
    {
        this.tqlQueryRunner = tqlQueryRunner;
        this.reportIssueDAO = reportIssueDAO;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    /**
     * Takes the assigned-to and executing-user keys from the test result table's own assignedTo
     * and userKey columns.
     */
    public TestResultsReportDTO build(String tql, Integer maxResults, Integer startAt)
    {
        return build(tql, maxResults, startAt, TQLTables.TEST_RESULT.assignedTo(), TQLTables.TEST_RESULT.userKey());
    }

    /**
     * The two path parameters let the caller choose which columns supply the assigned-to user key
     * and the executing user key.
     */
    public TestResultsReportDTO build(String tql, Integer maxResults, Integer startAt, StringPath assignedToPath, StringPath userKeyPath)
    {
        // Projections.bean fills each bean by alias, so every alias here must match a property
        // name of its DTO; nested beans are themselves aliased to the parent's property, such as
        // status or testCase.
        QBean<TestResultReportDTO> projection =
                Projections.bean(TestResultReportDTO.class,
                        new Expression[] {
                                TQLTables.TEST_RESULT.id().as("id"),
                                TQLTables.TEST_RESULT.key().as("key"),
                                TQLTables.TEST_RESULT.lastTestResult().as("lastTestResult"),
                                TQLTables.TEST_RESULT.executionDate().as("date"),
                                TQLTables.TEST_RESULT.executionTime().as("executionTime"),
                                TQLTables.TEST_RESULT.estimatedTime().as("estimatedTime"),
                                TQLTables.TEST_RESULT.automated().as("automated"),
                                Projections.bean(StatusReportDTO.class,
                                        new Expression[]{
                                                TQLTables.TEST_RESULT_STATUS.name().as("name"),
                                                TQLTables.TEST_RESULT_STATUS.color().as("color"),
                                                TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                                        }).as("status"),
                                Projections.bean(TestCaseReportDTO.class,
                                        new Expression[]{
                                                TQLTables.TEST_CASE.key().as("testCaseKey"),
                                                TQLTables.TEST_CASE.majorVersion().as("majorVersion"),
                                                TQLTables.TEST_CASE.name().as("testCaseName")
                                        }).as("testCase"),
                                Projections.bean(TestRunReportDTO.class,
                                        new Expression[]{
                                                TQLTables.TEST_RUN.key().as("testRunKey"),
                                                TQLTables.TEST_RUN.name().as("testRunName")
                                        }).as("testRun"),
                                Projections.bean(UserReportDTO.class,
                                        new Expression[] {assignedToPath.as("assignedToUserKey")}).as("assignedToUser"),
                                Projections.bean(UserReportDTO.class,
                                        new Expression[] {userKeyPath.as("userTestResultKey")}).as("user"),
                                Projections.bean(EnvironmentReportDTO.class,
                                        new Expression[] {TQLTables.ENVIRONMENT.name().as("environmentName")}).as("environment")});

        // The page query skips startAt rows and returns at most maxResults, ordered by execution
        // date descending.
        List<TestResultReportDTO> results = tqlQueryRunner.select(projection)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult()).with(tqlWhereClauseFactory)
                .where(tql)
                .offset(startAt)
                .limit(maxResults)
                .orderBy(TQLTables.TEST_RESULT.executionDate().desc())
                .execute();

        //execute simple query to retrieve total number
        List<Tuple> totalCountResult = tqlQueryRunner.select(TQLTables.TEST_RESULT.id().count())
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult()).with(tqlWhereClauseFactory)
                .where(tql)
                .execute();

        // A count without grouping returns a single row, read back with the same count expression
        // as its key; going through toString lets Long.valueOf accept any numeric type, so a count
        // of 42 becomes the Long 42.
        Long totalCount = Long.valueOf(totalCountResult.get(0).get(TQLTables.TEST_RESULT.id().count()).toString());

        TestResultsReportDTO testResultsReportDTO = new TestResultsReportDTO();
        testResultsReportDTO.setMaxResults(maxResults);
        testResultsReportDTO.setStartAt(startAt);
        testResultsReportDTO.setResults(results);
        testResultsReportDTO.setTotal(totalCount);

        // Runs after the report is assembled and changes the result DTOs in place, adding user
        // details and issues.
        decorate(results);

        return testResultsReportDTO;

    }

    /**
     * The fields argument is handed to QueryDslJsonResponder to pick which selected columns appear
     * in each result map.
     */
    public TestResultsWithCustomFieldsReportDTO buildCustom(String tql, String fields, Integer maxResults, Integer startAt)
    {
        List<Path> paths = new ArrayList<>();
        paths.addAll(Arrays.asList(TQLTables.TEST_RESULT.all()));
        paths.addAll(Arrays.asList(TQLTables.TEST_CASE.all()));
        paths.addAll(Arrays.asList(TQLTables.TEST_RUN.all()));
        paths.addAll(Arrays.asList(TQLTables.TEST_RUN_STATUS.all()));
        paths.addAll(Arrays.asList(TQLTables.TEST_RUN_FOLDER.all()));
        paths.addAll(Arrays.asList(TQLTables.ITERATION.all()));
        paths.addAll(Arrays.asList(TQLTables.ENVIRONMENT.all()));
        paths.addAll(Arrays.asList(TQLTables.TEST_RESULT_STATUS.all()));
        paths.addAll(Arrays.asList(TQLTables.TEST_CASE_STATUS.all()));
        paths.addAll(Arrays.asList(TQLTables.TEST_CASE_FOLDER.all()));
        paths.addAll(Arrays.asList(TQLTables.TEST_CASE_PRIORITY.all()));

        // Paging and ordering match build: skip startAt rows, take at most maxResults, newest
        // execution first.
        List<Tuple> results = tqlQueryRunner.select(paths.toArray(new Path[0]))
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult()).with(tqlWhereClauseFactory)
                .where(tql)
                .offset(startAt)
                .limit(maxResults)
                .orderBy(TQLTables.TEST_RESULT.executionDate().desc())
                .execute();

        //execute simple query to retrieve total number
        List<Tuple> totalCountResult = tqlQueryRunner.select(TQLTables.TEST_RESULT.id().count())
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult()).with(tqlWhereClauseFactory)
                .where(tql)
                .execute();

        Long totalCount = Long.valueOf(totalCountResult.get(0).get(TQLTables.TEST_RESULT.id().count()).toString());

        TestResultsWithCustomFieldsReportDTO testResultsWithCustomFieldsReportDTO = new TestResultsWithCustomFieldsReportDTO();
        testResultsWithCustomFieldsReportDTO.setStartAt(startAt);
        testResultsWithCustomFieldsReportDTO.setMaxResults(maxResults);
        testResultsWithCustomFieldsReportDTO.setTotal(totalCount);

        // Converts each tuple into a map that is restricted to the requested fields.
        List<Map<String, Object>> mappedResults = new QueryDslJsonResponder(TQLTestResult.class)
                .withFields(fields)
                .toJSON(results);

        // These two calls replace userKey and assignedTo with user and assignedToUser entries, so
        // the raw keys are not returned.
        addUserToMap(mappedResults);
        addAssignedToUserToMap(mappedResults);

        testResultsWithCustomFieldsReportDTO.setResults(mappedResults);

        return testResultsWithCustomFieldsReportDTO;
    }

    private void addUserToMap(List<Map<String, Object>> mappedResults)
    {
        mapUserToDTO(mappedResults, "userKey", "user");
    }

    private void addAssignedToUserToMap(List<Map<String, Object>> mappedResults)
    {
        mapUserToDTO(mappedResults, "assignedTo", "assignedToUser");
    }

    /** Requests Jira for a number of users and find and adds them to the corresponding object within the map. */
    private void mapUserToDTO(List<Map<String, Object>> mappedResults, final String sourceKey, final String targetKey)
    {
        // One DTO is created for each map that contains the source key, so a key that repeats
        // across maps produces repeated DTOs, and a key mapped to null yields a DTO with a null
        // key.
        List<UserReportDTO> users =
                mappedResults.stream().filter(mr -> mr.containsKey(sourceKey))
                        .map(mr -> {
                            UserReportDTO user = new UserReportDTO();
                            String userKey = (String) mr.get(sourceKey);
                            user.setKey(userKey);
                            return user;
                        }).collect(Collectors.toList());

        // The resolver receives the whole list in one call before any map is changed, so the
        // second pass matches against DTOs it has already processed.
        jiraDependenciesResolver.decorateUsers(users);

        mappedResults.forEach(mr -> {
            Optional<UserReportDTO> user = Optional.empty();
            if (mr.containsKey(sourceKey))
            {
                String userKey = (String) mr.get(sourceKey);
                // Objects.equals makes null keys match each other, and the first DTO with an equal
                // key is taken; the raw key entry is then removed.
                user = users.stream().filter(u -> Objects.equals(u.getKey(), userKey)).findFirst();
                mr.remove(sourceKey);
            }
            // Every map gets the target entry, with an empty UserReportDTO when the source key was
            // absent or no DTO matched; for example {userKey: "u1"} becomes {user: DTO with key
            // "u1"}, and a map without userKey gets {user: empty DTO}.
            mr.put(targetKey, user.orElse(new UserReportDTO()));
        });
    }

    private void decorate(List<TestResultReportDTO> results)
    {
        // Each list holds one element per result in result order, including any null users.
        jiraDependenciesResolver.decorateUsers(results.stream().map(TestResultReportDTO::getUser).collect(Collectors.toList()));
        jiraDependenciesResolver.decorateUsers(results.stream().map(TestResultReportDTO::getAssignedToUser).collect(Collectors.toList()));

        // Every result must have a non-null id, since longValue is called on it.
        List<Long> testResultIds = results.stream().map(result -> result.getId().longValue()).collect(Collectors.toList());

        // Loads the trace links for this page's result ids; their issues go to the resolver before
        // grouping, so the grouping sees the issues as the resolver left them.
        List<TraceLinkReportDTO> traceLinks = reportIssueDAO.getAllIssuesReported(testResultIds);
        jiraDependenciesResolver.decorateIssuesAndRemoveDeleted(traceLinks.stream().map(TraceLinkReportDTO::getIssue).collect(Collectors.toList()));

        //decorate test results with issues
        Map<Long, List<IssueReportDTO>> issuesReported = groupJiraIssuesByTestResult(traceLinks);

        // Only results with a non-null user get issues; for a result whose id has no trace link,
        // get returns null, so issues is set to null.
        List<TestResultReportDTO> resultsWithUser = results.stream().filter(result -> result.getUser() != null).collect(Collectors.toList());
        resultsWithUser.forEach(result -> result.setIssues(issuesReported.get(result.getId().longValue())));
    }

    /**
     * Every test result id that appears in the links gets an entry, even when its issue is null or
     * has a null key, so such an id maps to an empty list instead of missing; for example links
     * (5, A), (5, null) and (6, issue with null key) give 5 → [A] and 6 → [].
     */
    private Map<Long, List<IssueReportDTO>> groupJiraIssuesByTestResult(List<TraceLinkReportDTO> testResultTraceLinks)
    {
        Map<Long, List<IssueReportDTO>> issuesByTestResult = new HashMap<>();
        testResultTraceLinks.forEach(traceLinkDTO -> {
            long testResultId = traceLinkDTO.getTestResultId().longValue();
            if (!issuesByTestResult.containsKey(testResultId))
            {
                issuesByTestResult.put(testResultId, new ArrayList<>());
            }
            if (traceLinkDTO.getIssue() != null && traceLinkDTO.getIssue().getKey() != null)
            {
                issuesByTestResult.get(testResultId).add(traceLinkDTO.getIssue());
            }
        });
        return issuesByTestResult;
    }
}
