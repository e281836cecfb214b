/*
 * Builds a test-result report rolled up to epics. The query counts results per covered issue (the
 * trace-link issue id) and status. In memory, each row's issue is then resolved to its epics
 * through the DAO, and the counts are merged per epic and status. After merging, the epic DTOs are
 * passed to the resolver for issue keys. Rows whose issue belongs to no epic drop out of the
 * report, and a row whose issue has several epics is counted under each of them.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByCoverageAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByCoverageReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultsWithJoinToCoverage;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToCoverage;
import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultsByEpicReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;
    private final IssueDAO issueDAO;

    @Autowired
    public TestResultsByEpicReport(
            TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver, IssueDAO issueDAO) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.issueDAO = issueDAO;
    }

    public List<TestResultsByCoverageReportDTO> build(
            final String tql
    ) {
        // The issue bean gets only the trace-link issue id, which later has to parse as a long in
        // `getEpicsByIssueId`.
        QBean<TestResultByCoverageAndStatusReportDTO> projection =
                Projections.bean(
                        TestResultByCoverageAndStatusReportDTO.class,
                        Projections.bean(
                                IssueReportDTO.class,
                                TQLTables.TRACE_LINK.issueId().as("id")
                        ).as("issue"),
                        Projections.bean(
                                StatusReportDTO.class,
                                TQLTables.TEST_RESULT_STATUS.name().as("name"),
                                TQLTables.TEST_RESULT_STATUS.color().as("color"),
                                TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                        ).as("status"),
                        TQLTables.TEST_RESULT_STATUS.name().count().as("quantity")
                );

        final List<TestResultByCoverageAndStatusReportDTO> results = tqlQueryRunner
                .select(projection)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResultsWithJoinToCoverage())
                .with(new TQLWhereClauseFactoryForTestResultWithJoinToCoverage())
                .addCondition(TQLTables.TRACE_LINK.issueId().isNotNull())
                .where(tql)
                .groupBy(
                        TQLTables.TRACE_LINK.issueId(),
                        TQLTables.TEST_RESULT_STATUS.name(),
                        TQLTables.TEST_RESULT_STATUS.color(),
                        TQLTables.TEST_RESULT_STATUS.i18nKey()
                ).execute();

        return groupEpics(results);
    }

    private List<TestResultsByCoverageReportDTO> groupEpics(List<TestResultByCoverageAndStatusReportDTO> results) {
        // Entries are keyed by a fresh `IssueReportDTO` built for each epic. Merging two rows into
        // one entry therefore relies on `IssueReportDTO` equality matching DTOs that have the same
        // key and id.
        final Map<IssueReportDTO, List<TestResultByCoverageAndStatusReportDTO>> resultsGroupedByEpic = new HashMap<>();

        results.stream().forEach(
                result -> {
                    // Issues come back with one row per status, so the DAO is queried once per
                    // row, not once per issue.
                    List<Issue> epicsByIssueId = getEpicsByIssueId(result.getIssue().getId());
                    // An issue with no epics adds nothing. An issue with two epics adds its row to
                    // both, so a single test result can count toward several epics.
                    epicsByIssueId.forEach(epic -> addResultToEpic(resultsGroupedByEpic, result, epic));
                }
        );

        // When no row resolved to any epic, an empty list is returned before the resolver is
        // called.
        if(resultsGroupedByEpic.isEmpty()) return new ArrayList<>();

        // Output order follows the `HashMap` key set, so the epic order is unspecified.
        final List<TestResultsByCoverageReportDTO> resultsByEpics = resultsGroupedByEpic.keySet()
                .stream()
                .map(issue ->
                        TestResultsByCoverageReportDTO.createForIssue(issue, resultsGroupedByEpic.get(issue))
                )
                .collect(Collectors.toList());

        jiraDependenciesResolver.addIssueKeys(resultsByEpics.stream().map(TestResultsByCoverageReportDTO::getIssue).collect(Collectors.toList()));

        return resultsByEpics;

    }

    /**
     * Merges one status row into an epic's entry, summing quantities that share a status name. For
     * example, issue A under epic E with Pass 2, and issue B under E with Pass 3 and Fail 1, leave
     * E with Pass 5 and Fail 1.
     */
    private void addResultToEpic(Map<IssueReportDTO, List<TestResultByCoverageAndStatusReportDTO>> resultsGroupedByEpic, TestResultByCoverageAndStatusReportDTO result, Issue epic) {

        IssueReportDTO epicIssueReportDTO = new IssueReportDTO();
        epicIssueReportDTO.setKey(epic.getKey());
        // The epic's numeric id is stored as a string because the DTO holds ids in string form,
        // the same form `getEpicsByIssueId` parses.
        epicIssueReportDTO.setId(String.valueOf(epic.getId()));

        if(resultsGroupedByEpic.containsKey(epicIssueReportDTO)) {
            List<TestResultByCoverageAndStatusReportDTO> dtos = resultsGroupedByEpic.get(epicIssueReportDTO);

            if (statusIsNotOnTheList(result, dtos)){
                dtos.add(copyResult(result));
            }
            else {
                sumStatusQuantityOnExistingDTO(result, dtos);
            }
        }
        else {
            // The double-brace initializer creates an anonymous `ArrayList` subclass seeded with a
            // copy of the row.
            resultsGroupedByEpic.put(epicIssueReportDTO, new ArrayList<TestResultByCoverageAndStatusReportDTO>(){{ add(copyResult(result)); }});
        }

    }

    /**
     * Rows are copied before storage because `sumStatusQuantityOnExistingDTO` changes the stored
     * quantity. Without the copy, summing under one epic would inflate the original row, and a
     * later epic for the same issue would receive the inflated count. Issue and status objects
     * remain shared with the original row.
     */
    private TestResultByCoverageAndStatusReportDTO copyResult(TestResultByCoverageAndStatusReportDTO result) {
        TestResultByCoverageAndStatusReportDTO copy = new TestResultByCoverageAndStatusReportDTO();
        copy.setIssue(result.getIssue());
        copy.setStatus(result.getStatus());
        copy.setQuantity(result.getQuantity());
        return copy;
    }

    /**
     * The unchecked `get()` relies on the caller reaching this method only after
     * `statusIsNotOnTheList` found a matching status.
     */
    private void sumStatusQuantityOnExistingDTO(TestResultByCoverageAndStatusReportDTO result, List<TestResultByCoverageAndStatusReportDTO> dtos) {
        TestResultByCoverageAndStatusReportDTO currentDto = dtos.stream().filter(dto -> dtoIsEqualsResult(result, dto)).findFirst().get();
        currentDto.setQuantity(currentDto.getQuantity() + result.getQuantity());
    }

    /**
     * Statuses match on name alone, so color and i18nKey play no part in merging.
     */
    private boolean dtoIsEqualsResult(TestResultByCoverageAndStatusReportDTO result, TestResultByCoverageAndStatusReportDTO dto) {
        return dto.getStatus().getName().equals(result.getStatus().getName());
    }

    private boolean statusIsNotOnTheList(TestResultByCoverageAndStatusReportDTO result, List<TestResultByCoverageAndStatusReportDTO> dtos) {
        return dtos.stream().noneMatch(dto -> dtoIsEqualsResult(result, dto));
    }

    /**
     * `Long.valueOf` throws `NumberFormatException` if the trace-link issue id is not numeric.
     */
    private List<Issue> getEpicsByIssueId(final String issueId) {
        return issueDAO.getEpicsByIssueId(Long.valueOf(issueId));
    }
}
