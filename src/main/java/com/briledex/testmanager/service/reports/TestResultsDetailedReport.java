/*
 * Builds a detailed report of the test results matched by a TQL query string. One query loads flat
 * result rows. A chain of enrichment steps then adds data to those same DTOs: step results,
 * attachments, custom field values, reported issues, trace links, version names and user names.
 * Each step gathers ids from the whole list, fetches its data in one DAO call keyed by id, and
 * sets the matching list on each DTO. Finally the rows are grouped by test run into the report
 * DTO. The steps share only the result list, so their order matters wherever one step reads what
 * another set.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.AttachmentReportDTO;
import com.zaldaria.tm4j.reports.dto.ConfluencePageReportDTO;
import com.zaldaria.tm4j.reports.dto.CustomFieldValueReportDTO;
import com.zaldaria.tm4j.reports.dto.EnvironmentReportDTO;
import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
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
import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.service.reports.dao.AttachmentsReportDAO;
import com.briledex.testmanager.service.reports.dao.CustomFieldValueReportDAO;
import com.briledex.testmanager.service.reports.dao.TestScriptResultsReportDAO;
import com.briledex.testmanager.service.reports.dao.TraceLinkReportDAO;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.briledex.testmanager.service.reports.utils.JiraIssueTransformer;
import com.briledex.testmanager.utils.StepsUtils;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;
import com.querydsl.sql.SQLQuery;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds no per-report state: each build call keeps its data in local lists that it passes between
 * the private steps.
 */
@Component
public class TestResultsDetailedReport {

    private final TQLQueryRunner tqlQueryRunner;
    /**
     * Its add methods return nothing, so their effect reaches the report only through the DTO
     * objects passed in.
     */
    private final JiraDependenciesResolver jiraDependenciesResolver;
    private final TestScriptResultsReportDAO testScriptResultsReportDAO;
    private final CustomFieldValueReportDAO customFieldValueReportDAO;
    private final IssueDAO issueDAO;
    private final TraceLinkReportDAO traceLinkReportDAO;
    private final AttachmentsReportDAO attachmentsReportDAO;

    @Autowired
    public TestResultsDetailedReport(TQLQueryRunner tqlQueryRunner,
                                     JiraDependenciesResolver jiraDependenciesResolver,
                                     TestScriptResultsReportDAO testScriptResultsReportDAO,
                                     CustomFieldValueReportDAO customFieldValueReportDAO,
                                     IssueDAO issueDAO,
                                     TraceLinkReportDAO traceLinkReportDAO,
                                     AttachmentsReportDAO attachmentsReportDAO) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.testScriptResultsReportDAO = testScriptResultsReportDAO;
        this.customFieldValueReportDAO = customFieldValueReportDAO;
        this.issueDAO = issueDAO;
        this.traceLinkReportDAO = traceLinkReportDAO;
        this.attachmentsReportDAO = attachmentsReportDAO;
    }

    /**
     * With no matching rows, the grouping at the end yields no runs, so the report holds an empty
     * run list.
     */
    public TestResultsDetailedReportDTO build(String tql) {
        List<TestResultReportDTO> results = findTestResultReportDTOs(tql);

        // Must come first: later steps fill the script results, so moving this down leaves them
        // with nothing to fill.
        addTestScriptResults(results);
        addAttachments(results);
        addCustomFieldValues(results);
        addIssuesReportedDuringTesting(results);
        addTraceLinks(results);
        addProjectVersionNames(results);
        addUserNames(results);

        // Rows with equal run keys fall into one list and keep their query order inside it, but
        // groupingBy promises no order for the keys, so the order of runs in the report need not
        // follow the query's run id ordering.
        Map<TestRunReportDTO, List<TestResultReportDTO>> testResultsGroupedByTestRun = getTestResultsGroupedByTestRun(results);
        List<TestRunDetailedReportDTO> testRunDetailedReportDTOs = createTestRunDetailedReportDTOs(testResultsGroupedByTestRun);
        return createTestResultsDetailedReportDTO(testRunDetailedReportDTOs);
    }

    private void addUserNames(List<TestResultReportDTO> results) {
        // Both the executing user and the assignee of every result go into one list, so 3 results
        // give 6 entries, resolved in a single call; the same user may appear more than once.
        List<UserReportDTO> userReportDTOS = results.stream()
                .flatMap(testResultReportDTO -> Stream.of(testResultReportDTO.getUser(), testResultReportDTO.getAssignedToUser()))
                .collect(Collectors.toList());
        jiraDependenciesResolver.addUserNames(userReportDTOS);
    }

    //add custom field values to Test Script Results
    private void addCustomFieldValues(List<TestResultReportDTO> results) {
        // The DAO derives these ids from the script results already set on the DTOs, which is one
        // reason addTestScriptResults runs first. A script result with no custom field values gets
        // null from the map, not an empty list.
        List<Number> testScriptResultIds = getAllTestScriptResultIdsFromTestResults(results);
        Map<Number, List<CustomFieldValueReportDTO>> allGroupedByTestScriptResultIds = customFieldValueReportDAO.getAllGroupedByTestScriptResultIds(testScriptResultIds);

        results.stream()
                .filter(r -> r.getTestScriptResults() != null)
                .forEach(r -> r.getTestScriptResults().forEach(testScript ->
                        testScript.setCustomFieldValues(allGroupedByTestScriptResultIds.get(testScript.getId())))
                );
    }

    private void addTraceLinks(List<TestResultReportDTO> results) {
        // Coverage is keyed by test case id. Two results for the same test case receive the very
        // same list object, so its links go through the resolver once for each such result.
        // Resolution here is per result, not one batch for the whole report.
        List<Number> testCaseIds = results.stream().map(r -> r.getTestCase().getId()).collect(Collectors.toList());
        Map<Number, List<TraceLinkReportDTO>> traceLinksByTestCaseId = traceLinkReportDAO.getTraceLinksGroupedByTestCaseIds(testCaseIds);
        results.forEach(r -> {
            // Test cases without trace links get null coverage, and the null check below then
            // skips resolution for them.
            r.getTestCase().setCoverage(traceLinksByTestCaseId.get(r.getTestCase().getId()));

            List<TraceLinkReportDTO> traceLinkReportDTOS = r.getTestCase().getCoverage();
            if (traceLinkReportDTOS != null) {
                addIssueKeysForTestCases(traceLinkReportDTOS);
                addConfluencePageNamesForTestCases(traceLinkReportDTOS);
            }
        });
    }

    private void addConfluencePageNamesForTestCases(List<TraceLinkReportDTO> traceLinkReportDTOS) {
        // Links whose Confluence page id is null are left out, so only links that carry a page id
        // reach the resolver.
        List<ConfluencePageReportDTO> confluencePageReportDTOS = traceLinkReportDTOS.stream()
                .filter(t -> t.getConfluencePage().getPageId() != null)
                .map(TraceLinkReportDTO::getConfluencePage)
                .collect(Collectors.toList());
        jiraDependenciesResolver.addConfluencePageNames(confluencePageReportDTOS);
    }

    private void addIssueKeysForTestCases(List<TraceLinkReportDTO> traceLinkReportDTOS) {
        // Same filter for issues: links whose issue id is null are left out before the resolver
        // adds issue keys.
        List<IssueReportDTO> issueReportDTOS = traceLinkReportDTOS.stream()
                .filter(t -> t.getIssue().getId() != null)
                .map(TraceLinkReportDTO::getIssue)
                .collect(Collectors.toList());
        jiraDependenciesResolver.addIssueKeys(issueReportDTOS);
    }

    private void addAttachments(List<TestResultReportDTO> results) {
        List<Number> testResultIds = results.stream().map(TestResultReportDTO::getId).collect(Collectors.toList());
        // Result-level attachments are keyed by test result id; the second map holds step-level
        // attachments keyed by script result id.
        Map<Number, List<AttachmentReportDTO>> attachmentsByTestResultIds = attachmentsReportDAO.getAttachmentsByTestResultIds(testResultIds);

        List<Number> testScriptResultIds = getAllTestScriptResultIdsFromTestResults(results);
        Map<Number, List<AttachmentReportDTO>> issuesReportedDuringTestingByTestScriptResultIds = attachmentsReportDAO.getAttachmentsByTestScriptResultIds(testScriptResultIds);

        results.stream()
                .forEach(r -> {
                    // Every result gets its attachments; only the step loop needs script results.
                    r.setAttachments(attachmentsByTestResultIds.get(r.getId()));
                    // Results without step results carry null here, so only the result-level
                    // attachments are set for them.
                    if (r.getTestScriptResults() != null) {
                        r.getTestScriptResults().forEach(testScript ->
                                testScript.setAttachments(issuesReportedDuringTestingByTestScriptResultIds.get(testScript.getId())));
                    }
                });
    }


    private void addIssuesReportedDuringTesting(List<TestResultReportDTO> results) {
        List<Number> testResultIds = results.stream().map(TestResultReportDTO::getId).collect(Collectors.toList());
        // Both lookups are made with the test result ids, and each result's own issues come from
        // the first map.
        Map<Number, List<Issue>> issuesReportedDuringTestingByTestResultIds = issueDAO.getIssuesReportedDuringTestingByTestResultIds(testResultIds);
        Map<Number, List<Issue>> issuesReportedDuringTestingByTestScriptResultIds = issueDAO.getIssuesReportedDuringTestingByTestScriptResultIds(testResultIds);

        results.stream()
                .forEach(r -> {
                    List<Issue> jiraIssues = issuesReportedDuringTestingByTestResultIds.get(r.getId());
                    // Jira Issue objects are converted to report DTOs; for ids with no entry the
                    // transformer receives null from the map.
                    r.setIssues(JiraIssueTransformer.createIssueReportDTOList(jiraIssues));

                    if (r.getTestScriptResults() != null) {
                        r.getTestScriptResults().forEach(testScript -> {
                            // Step-level issues are looked up by each script result's id in the
                            // second map.
                            List<Issue> jiraIssuesForTestScriptResults = issuesReportedDuringTestingByTestScriptResultIds.get(testScript.getId());
                            testScript.setIssues(JiraIssueTransformer.createIssueReportDTOList(jiraIssuesForTestScriptResults));
                        });
                    }
                });
    }

    /**
     * Reads the script results already set on the DTOs, so it only sees steps after
     * addTestScriptResults has run.
     */
    private List<Number> getAllTestScriptResultIdsFromTestResults(List<TestResultReportDTO> results) {
        return testScriptResultsReportDAO.getAllTestScriptResultIdsFromTestResults(results);
    }

    /**
     * Loads every step result in one call keyed by test result id. Each list is sorted in place by
     * parameter and then index before it is attached. Results without steps keep null, which is
     * why later steps test getTestScriptResults() against null.
     */
    private void addTestScriptResults(List<TestResultReportDTO> results) {
        List<Number> testResultIds = results.stream().map(TestResultReportDTO::getId).collect(Collectors.toList());
        Map<Number, List<TestScriptResultReportDTO>> testScriptResultsGroupedByTestResultIds = testScriptResultsReportDAO.getAllGroupedByTestResultIds(testResultIds);

        results.forEach(r -> {
            List<TestScriptResultReportDTO> testScriptResults = testScriptResultsGroupedByTestResultIds.get(r.getId());
            if (testScriptResults != null) {
                StepsUtils.orderTestScriptResultsByParameterAndIndex(testScriptResults);
            }
            r.setTestScriptResults(testScriptResults);
        });
    }

    /**
     * Only results that have a run with a project version are passed. The version bean carries
     * just the id taken from the query, and the resolver fills in the name.
     */
    private void addProjectVersionNames(List<TestResultReportDTO> results) {
        jiraDependenciesResolver.addProjectVersionNames(results.stream()
                .filter(r -> r.getTestRun() != null && r.getTestRun().getProjectVersion() != null)
                .map(r -> r.getTestRun().getProjectVersion())
                .collect(Collectors.toList()));
    }

    private List<TestResultReportDTO> findTestResultReportDTOs(String tql) {
        // Projections.bean fills each DTO by property name, so every alias must match a property
        // of its target class. For example, executionDate lands in date, and the run's planned
        // dates land in plannedStartDateValue and plannedEndDateValue. Nested beans build the
        // status, test case, run, iteration, version, users and environment from the same row.
        // Users and version get only keys and ids here.
        QBean<TestResultReportDTO> projection = Projections.bean(TestResultReportDTO.class,
                TQLTables.TEST_RESULT.id().as("id"),
                TQLTables.TEST_RESULT.lastTestResult().as("lastTestResult"),
                TQLTables.TEST_RESULT.executionDate().as("date"),
                TQLTables.TEST_RESULT.executionTime().as("executionTime"),
                TQLTables.TEST_RESULT.estimatedTime().as("estimatedTime"),
                TQLTables.TEST_RESULT.automated().as("automated"),
                Projections.bean(StatusReportDTO.class,
                        TQLTables.TEST_RESULT_STATUS.name().as("name"),
                        TQLTables.TEST_RESULT_STATUS.color().as("color"),
                        TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey"))
                        .as("status"),
                Projections.bean(TestCaseReportDTO.class,
                        TQLTables.TEST_CASE.id().as("id"),
                        TQLTables.TEST_CASE.key().as("key"),
                        TQLTables.TEST_CASE.name().as("name"),
                        TQLTables.TEST_CASE.objective().as("objective"),
                        TQLTables.TEST_CASE.precondition().as("precondition")
                        // coverage is added later to TestCaseReportDTO
                        )
                        .as("testCase"),
                Projections.bean(TestRunReportDTO.class,
                        TQLTables.TEST_RUN.key().as("key"),
                        TQLTables.TEST_RUN.name().as("name"),
                        TQLTables.TEST_RUN.description().as("description"),
                        TQLTables.TEST_RUN.plannedStartDate().as("plannedStartDateValue"),
                        TQLTables.TEST_RUN.plannedEndDate().as("plannedEndDateValue"),
                        Projections.bean(IterationReportDTO.class, TQLTables.ITERATION.name().as("name")).as("iteration"),
                        Projections.bean(ProjectVersionReportDTO.class, TQLTables.TEST_RUN.versionId().as("id")).as("projectVersion"),
                        Projections.bean(TestRunStatusReportDTO.class,
                                TQLTables.TEST_RUN_STATUS.name().as("name"),
                                TQLTables.TEST_RUN_STATUS.i18nKey().as("i18nKey"),
                                TQLTables.TEST_RUN_STATUS.color().as("color"))
                                .as("status"))
                        .as("testRun"),
                Projections.bean(UserReportDTO.class, TQLTables.TEST_RESULT.userKey().as("key")).as("user"),
                Projections.bean(UserReportDTO.class, TQLTables.TEST_RESULT.assignedTo().as("key")).as("assignedToUser"),
                Projections.bean(EnvironmentReportDTO.class, TQLTables.ENVIRONMENT.name().as("name")).as("environment")
        );

        // Rows come ordered by run id and then by run item index, so each run's results are
        // adjacent and in item order. The extra left join to the run item table supplies that
        // index without dropping results that have no run item.
        return tqlQueryRunner.select(projection)
                .from(TQLTables.TEST_RESULT)
                // The join builder takes and returns the raw SQLQuery, and the raw TQL paths in
                // leftJoin erase the query type, so the cast restores it.
                .join((SQLQuery query) -> (SQLQuery) new TQLJoinBuilderForTestResult()
                        .build(query)
                        .leftJoin(TQLTables.TEST_RESULT.testRunItem(), TQLTables.TEST_RUN_ITEM))
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .orderBy(TQLTables.TEST_RUN.id().asc(),
                        TQLTables.TEST_RUN_ITEM.index().asc()
                )
                .execute();
    }

    private TestResultsDetailedReportDTO createTestResultsDetailedReportDTO(List<TestRunDetailedReportDTO> testRunDetailedReportDTOs) {
        TestResultsDetailedReportDTO testResultsDetailedReportDTO = new TestResultsDetailedReportDTO();
        testResultsDetailedReportDTO.setTestRunsDetailReports(testRunDetailedReportDTOs);
        return testResultsDetailedReportDTO;
    }

    /**
     * Builds one entry per run key, and each entry's results stay in query order; the order of
     * entries follows the map's key set.
     */
    private List<TestRunDetailedReportDTO> createTestRunDetailedReportDTOs(Map<TestRunReportDTO, List<TestResultReportDTO>> testResultsGroupedByTestRun) {
        return testResultsGroupedByTestRun.keySet().stream()
                .map(testRunReportDTO -> {
                    TestRunDetailedReportDTO testRunDetailedReportDTO = new TestRunDetailedReportDTO();
                    testRunDetailedReportDTO.setTestRun(testRunReportDTO);
                    testRunDetailedReportDTO.setTestResults(testResultsGroupedByTestRun.get(testRunReportDTO));
                    return testRunDetailedReportDTO;
                })
                .collect(Collectors.toList());
    }

    private Map<TestRunReportDTO, List<TestResultReportDTO>> getTestResultsGroupedByTestRun(List<TestResultReportDTO> results) {
        // Each result with a null run gets a fresh empty TestRunReportDTO as its key. Whether
        // those results share one group depends on TestRunReportDTO's equals and hashCode, which
        // also decide when two rows count as the same run.
        return results.stream()
                .collect(Collectors.groupingBy(r -> r.getTestRun() == null ? new TestRunReportDTO() : r.getTestRun()));
    }
}
