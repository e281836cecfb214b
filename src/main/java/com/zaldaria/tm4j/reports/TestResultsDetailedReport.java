/*
 * Builds a detailed report of the test results matched by a TQL string, grouped by test run. build
 * runs one projection query that fills nested DTOs for the result status, test case, test run
 * (with iteration, version id and run status), the two user keys and the environment. It then
 * enriches that same list of rows in place, in a fixed order. Script results and trace links come
 * in bulk through the two DAOs, while attachments, custom fields, reported issues, issue keys,
 * page names and version names are left to the subclass hooks. Finally the rows are grouped by
 * test run and wrapped into a single report DTO.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dao.TestScriptResultsReportDAO;
import com.zaldaria.tm4j.reports.dao.TraceLinkReportDAO;
import com.zaldaria.tm4j.reports.dto.EnvironmentReportDTO;
import com.zaldaria.tm4j.reports.dto.IterationReportDTO;
import com.zaldaria.tm4j.reports.dto.ProjectVersionReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCaseReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsDetailedReportDTO;
import com.zaldaria.tm4j.reports.dto.TestRunDetailedReportDTO;
import com.zaldaria.tm4j.reports.dto.TestRunReportDTO;
import com.zaldaria.tm4j.reports.dto.TestRunStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestScriptResultReportDTO;
import com.zaldaria.tm4j.reports.dto.TraceLinkReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.SQLQuery;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class TestResultsDetailedReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final TestScriptResultsReportDAO testScriptResultsReportDAO;
    private final TraceLinkReportDAO traceLinkReportDAO;
    /**
     * Turns the raw TQL string into a where clause for the test result table; it is handed to
     * with() before where(tql) in the query chain.
     */
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    public TestResultsDetailedReport(TQLQueryRunner tqlQueryRunner,
                                     TestScriptResultsReportDAO testScriptResultsReportDAO,
                                     TraceLinkReportDAO traceLinkReportDAO) {
        // Uses a fresh test-result where clause factory when none is injected.
        this(tqlQueryRunner, testScriptResultsReportDAO, traceLinkReportDAO, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsDetailedReport(TQLQueryRunner tqlQueryRunner,
                                     TestScriptResultsReportDAO testScriptResultsReportDAO,
                                     TraceLinkReportDAO traceLinkReportDAO,
                                     TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.testScriptResultsReportDAO = testScriptResultsReportDAO;
        this.traceLinkReportDAO = traceLinkReportDAO;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    /**
     * Subclass hook that mutates the given rows in place; it runs after script results are
     * attached and before custom fields.
     */
    protected abstract void addAttachments(List<TestResultReportDTO> testResultReportResult);

    protected abstract void addCustomFieldValues(List<TestResultReportDTO> results);

    protected abstract void addIssuesReportedDuringTesting(List<TestResultReportDTO> results);

    /**
     * Called once per result row whose test case has a non-null coverage list, so the same list
     * can arrive several times when many rows share a test case.
     */
    protected abstract void addIssueKeysForTestCases(List<TraceLinkReportDTO> coverage);

    protected abstract void addConfluencePageNamesForTestCases(List<TraceLinkReportDTO> coverage);

    /**
     * Runs last among the enrichment steps; the query fills only the version id of projectVersion,
     * so any name has to be added here.
     */
    protected abstract void addProjectVersionNames(List<TestResultReportDTO> results);

    /**
     * Takes the user key from the result's userKey column and the assignee key from its assignedTo
     * column.
     */
    public TestResultsDetailedReportDTO build(String tql) {
        return build(tql, TQLTables.TEST_RESULT.userKey(), TQLTables.TEST_RESULT.assignedTo());
    }

    /**
     * Every enrichment step mutates the same row objects, so the grouped report built at the end
     * carries all their additions. addTraceLinks reads getTestCase() on each row, so a row without
     * a test case object would fail there.
     */
    public TestResultsDetailedReportDTO build(String tql, StringPath userKeyPath, StringPath assignedToPath) {

        List<TestResultReportDTO> results = findTestResultReportDTOs(tql, userKeyPath, assignedToPath);

        addTestScriptResults(results);

        addAttachments(results);

        addCustomFieldValues(results);

        addIssuesReportedDuringTesting(results);

        addTraceLinks(results);

        addProjectVersionNames(results);

        // Within each run the rows keep the query's order, because toList in a sequential
        // groupingBy keeps encounter order; the order of the runs follows the map's key iteration
        // instead.
        Map<TestRunReportDTO, List<TestResultReportDTO>> testResultsGroupedByTestRun = getTestResultsGroupedByTestRun(results);

        List<TestRunDetailedReportDTO> testRunDetailedReportDTOs = createTestRunDetailedReportDTOs(testResultsGroupedByTestRun);

        return createTestResultsDetailedReportDTO(testRunDetailedReportDTOs);
    }

    private List<TestResultReportDTO> findTestResultReportDTOs(String tql, StringPath userKeyPath, StringPath assignedToPath) {
        // Each alias must match a bean property of the target DTO. For example, executionDate
        // fills "date" and plannedStartDate fills "plannedStartDateValue". The nested beans become
        // the status, testCase, testRun, user, assignedToUser and environment properties.
        QBean<TestResultReportDTO> projection = Projections.bean(
                TestResultReportDTO.class,
                TQLTables.TEST_RESULT.id().as("id"),
                TQLTables.TEST_RESULT.lastTestResult().as("lastTestResult"),
                TQLTables.TEST_RESULT.executionDate().as("date"),
                TQLTables.TEST_RESULT.executionTime().as("executionTime"),
                TQLTables.TEST_RESULT.estimatedTime().as("estimatedTime"),
                TQLTables.TEST_RESULT.automated().as("automated"),
                Projections.bean(
                        StatusReportDTO.class,
                        TQLTables.TEST_RESULT_STATUS.name().as("name"),
                        TQLTables.TEST_RESULT_STATUS.color().as("color"),
                        TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey")).as("status"),
                Projections.bean(
                        TestCaseReportDTO.class,
                        TQLTables.TEST_CASE.id().as("id"),
                        TQLTables.TEST_CASE.key().as("key"),
                        TQLTables.TEST_CASE.name().as("name"),
                        TQLTables.TEST_CASE.objective().as("objective"),
                        TQLTables.TEST_CASE.precondition().as("precondition")).as("testCase"),
                Projections.bean(
                        TestRunReportDTO.class,
                        TQLTables.TEST_RUN.id().as("id"),
                        TQLTables.TEST_RUN.key().as("key"),
                        TQLTables.TEST_RUN.name().as("name"),
                        TQLTables.TEST_RUN.description().as("description"),
                        TQLTables.TEST_RUN.plannedStartDate().as("plannedStartDateValue"),
                        TQLTables.TEST_RUN.plannedEndDate().as("plannedEndDateValue"),
                        Projections.bean(
                                IterationReportDTO.class,
                                TQLTables.ITERATION.name().as("name")
                        ).as("iteration"),
                        Projections.bean(
                                ProjectVersionReportDTO.class,
                                TQLTables.TEST_RUN.versionId().as("id")
                        ).as("projectVersion"),
                        Projections.bean(
                                TestRunStatusReportDTO.class,
                                TQLTables.TEST_RUN_STATUS.name().as("name"),
                                TQLTables.TEST_RUN_STATUS.i18nKey().as("i18nKey"),
                                TQLTables.TEST_RUN_STATUS.color().as("color")
                        ).as("status")
                ).as("testRun"),
                Projections.bean(
                        UserReportDTO.class,
                        userKeyPath.as("key")
                ).as("user"),
                Projections.bean(
                        UserReportDTO.class,
                        assignedToPath.as("key")
                ).as("assignedToUser"),
                Projections.bean(
                        EnvironmentReportDTO.class,
                        TQLTables.ENVIRONMENT.name().as("name")
                ).as("environment")
        );

        // The extra left join to the test run item is needed for ordering by its index, and a left
        // join keeps results that have no run item. The sort by run id, then item index, keeps the
        // rows of a run together and in item order.
        return tqlQueryRunner.select(projection)
                .from(TQLTables.TEST_RESULT)
                // The raw TQL paths in leftJoin erase the query type, so the cast restores it.
                .join(query -> (SQLQuery) new TQLJoinBuilderForTestResult()
                        .build(query)
                        .leftJoin(TQLTables.TEST_RESULT.testRunItem(), TQLTables.TEST_RUN_ITEM)
                )
                .with(tqlWhereClauseFactory)
                .where(tql)
                .orderBy(TQLTables.TEST_RUN.id().asc(), TQLTables.TEST_RUN_ITEM.index().asc())
                .execute();
    }

    /**
     * Makes one bulk DAO call for all row ids, then looks up each row's list. A row with no script
     * results gets null rather than an empty list.
     */
    private void addTestScriptResults(List<TestResultReportDTO> results) {
        List<Number> testResultIds = results.stream().map(TestResultReportDTO::getId).collect(Collectors.toList());
        Map<Number, List<TestScriptResultReportDTO>> testScriptResultsGroupedByTestResultIds = testScriptResultsReportDAO.getAllGroupedByTestResultIds(testResultIds);
        results.forEach(r -> {
            List<TestScriptResultReportDTO> testScriptResults = testScriptResultsGroupedByTestResultIds.get(r.getId());
            if (testScriptResults != null) {
                orderTestScriptResultsByParameterAndIndex(testScriptResults);
            }
            r.setTestScriptResults(testScriptResults);
        });
    }

    /*
        Test Script Results are ordered by parameter set group ASC first (nulls first)
        and then by index ASC.
    */
    private void orderTestScriptResultsByParameterAndIndex(List<TestScriptResultReportDTO> testScriptResults) {
        // The DAO's lists are sorted in place, and each index is unboxed with longValue, so it
        // must be non-null. Example: (A,1), (null,5), (A,0) becomes (null,5), (A,0), (A,1).
        testScriptResults.sort(
            Comparator.comparing(
                TestScriptResultReportDTO::getParameterSetGroup,
                Comparator.nullsFirst(String::compareTo)
            )
            .thenComparing(testScriptResultReportDTO -> testScriptResultReportDTO.getIndex().longValue())
        );
    }

    /**
     * Gathers every row's test case id for a single DAO call. Map.get returns the same list object
     * for repeated ids, so rows that share a test case share one coverage list.
     */
    private void addTraceLinks(List<TestResultReportDTO> results) {
        List<Number> testCaseIds = results.stream().map(r -> r.getTestCase().getId()).collect(Collectors.toList());
        Map<Number, List<TraceLinkReportDTO>> traceLinksByTestCaseId = traceLinkReportDAO.getTraceLinksGroupedByTestCaseIds(testCaseIds);
        results.forEach(r -> {
            r.getTestCase().setCoverage(traceLinksByTestCaseId.get(r.getTestCase().getId()));
            List<TraceLinkReportDTO> traceLinkReportDTOS = r.getTestCase().getCoverage();
            // A null coverage is left as is, and the hooks are skipped for it.
            if (traceLinkReportDTOS != null) {
                addIssueKeysForTestCases(traceLinkReportDTOS);
                addConfluencePageNamesForTestCases(traceLinkReportDTOS);
            }
        });
    }

    /**
     * A row with a null test run is keyed by a new empty TestRunReportDTO per row, so such rows
     * form one group only if empty DTOs compare equal.
     */
    private Map<TestRunReportDTO, List<TestResultReportDTO>> getTestResultsGroupedByTestRun(List<TestResultReportDTO> results) {
        return results
                .stream()
                .collect(Collectors.groupingBy(r -> r.getTestRun() == null ? new TestRunReportDTO() : r.getTestRun()));
    }

    /**
     * Creates one detailed DTO per test run key, pairing it with that key's list of rows.
     */
    private List<TestRunDetailedReportDTO> createTestRunDetailedReportDTOs(Map<TestRunReportDTO, List<TestResultReportDTO>> testResultsGroupedByTestRun) {
        return testResultsGroupedByTestRun.keySet()
                .stream()
                .map(testRunReportDTO -> {
                    TestRunDetailedReportDTO testRunDetailedReportDTO = new TestRunDetailedReportDTO();
                    testRunDetailedReportDTO.setTestRun(testRunReportDTO);
                    testRunDetailedReportDTO.setTestResults(testResultsGroupedByTestRun.get(testRunReportDTO));
                    return testRunDetailedReportDTO;
                })
                .collect(Collectors.toList());
    }

    private TestResultsDetailedReportDTO createTestResultsDetailedReportDTO(List<TestRunDetailedReportDTO> testRunDetailedReportDTOs) {
        TestResultsDetailedReportDTO testResultsDetailedReportDTO = new TestResultsDetailedReportDTO();
        testResultsDetailedReportDTO.setTestRunsDetailReports(testRunDetailedReportDTOs);
        return testResultsDetailedReportDTO;
    }

}
