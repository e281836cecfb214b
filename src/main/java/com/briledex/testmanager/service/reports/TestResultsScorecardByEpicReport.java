/*
 * Builds the epic scorecard in two stages. A query first returns results per covered issue and
 * status, limited to trace links that have an issue. Each row is then copied into the group of
 * every epic its issue belongs to, with one epic lookup per row. Each epic group becomes one
 * scorecard row, epic keys are resolved in one batch, issues reported during testing are attached
 * per epic, and percentages are filled before the base class builds the scorecard.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByCoverageAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByCoverageReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultsWithJoinToCoverage;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToCoverage;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.dao.IssueDAO;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.reports.dao.IssuesReportedDuringTestingReportDAO;
import com.briledex.testmanager.service.reports.dao.StatusReportDAO;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static com.briledex.testmanager.service.reports.utils.JiraIssueTransformer.createIssuesSummaryReportDTO;
import static java.util.stream.Collectors.toList;

/**
 * Scorecard of test results per epic of the issues their test cases cover. A result counts under
 * each epic of each covered issue; results covering no issue with an epic are left out.
 */
@Component
@Transactional
public class TestResultsScorecardByEpicReport extends TestResultsScorecardReport {
    private final IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO;
    private final JiraDependenciesResolver jiraDependenciesResolver;
    private final IssueDAO issueDAO;

    @Autowired
    public TestResultsScorecardByEpicReport(TQLQueryRunner tqlQueryRunner,
                                            StatusReportDAO statusReportDAO,
                                            IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO,
                                            JiraDependenciesResolver jiraDependenciesResolver,
                                            IssueDAO issueDAO,
                                            ProjectDAO projectDAO) {
        super(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult(), statusReportDAO, projectDAO);
        this.issuesReportedDuringTestingReportDAO = issuesReportedDuringTestingReportDAO;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.issueDAO = issueDAO;
    }

    public TestResultScorecardReportDTO build(String tql) {
        // Same rows as the results-by-epic report: one per covered issue and status.
        List<TestResultByCoverageAndStatusReportDTO> resultsByIssueAndStatus =
                tqlQueryRunner.select(getProjection())
                        .from(TEST_RESULT)
                        .join(new TQLJoinBuilderForTestResultsWithJoinToCoverage())
                        .with(new TQLWhereClauseFactoryForTestResultWithJoinToCoverage())
                        .addCondition(TRACE_LINK.issueId().isNotNull())
                        .where(tql)
                        .groupBy(withStatus(
                                TRACE_LINK.issueId()))
                        .execute();
        // Statuses are taken from the issue rows before mapping to epics, so a status seen only on
        // issues without an epic is still listed in every row.
        List<StatusReportDTO> allStatuses = getStatuses(resultsByIssueAndStatus);

        List<TestResultScorecardByCoverageReportDTO> results = groupResultsByEpic(resultsByIssueAndStatus, allStatuses);
        addIssues(results, tql);
        addPercentages(results);

        return createScorecard(results, allStatuses);
    }

    /**
     * Epic keys come from Jira with the epics; their summaries are added afterwards in one batch.
     * Rows of several issues of one epic are summed by status in the epic's row.
     */
    private List<TestResultScorecardByCoverageReportDTO> groupResultsByEpic(List<TestResultByCoverageAndStatusReportDTO> resultsByIssueAndStatus,
                                                                            List<StatusReportDTO> allStatuses) {
        Map<IssueReportDTO, List<TestResultByCoverageAndStatusReportDTO>> grouped = new HashMap<>();
        resultsByIssueAndStatus.forEach(result ->
                issueDAO.getEpicsByIssueId(Long.valueOf(result.getIssue().getId())).forEach(epic -> {
                    IssueReportDTO epicIssueReportDTO = new IssueReportDTO();
                    epicIssueReportDTO.setId(String.valueOf(epic.getId()));
                    epicIssueReportDTO.setKey(epic.getKey());
                    // A row joins every epic of its issue: an issue under epics E1 and E2 with 3
                    // passed results adds those 3 to both epic rows.
                    grouped.computeIfAbsent(epicIssueReportDTO, e -> new ArrayList<>()).add(result);
                }));

        // An early return keeps an empty list away from the resolver and from the issue lookup.
        if (grouped.isEmpty()) {
            return new ArrayList<>();
        }

        // One batch call over all epic DTOs instead of one call per row.
        jiraDependenciesResolver.addIssueKeys(new ArrayList<>(grouped.keySet()));

        // Rows come out in HashMap order, not query order.
        return grouped.keySet().stream()
                .map(epic -> TestResultScorecardByCoverageReportDTO.createForIssue(epic, grouped.get(epic), allStatuses))
                .collect(toList());
    }

    private void addIssues(List<TestResultScorecardByCoverageReportDTO> results, String tql) {
        // Keyed by epic DTO and looked up with each row's getIssue(), so the DAO's keys must equal
        // the epic DTOs built above.
        Map<IssueReportDTO, List<Issue>> groupedByEpic = issuesReportedDuringTestingReportDAO.groupedByCoverageEpic(tql);
        results.forEach(result -> {
            List<Issue> jiraIssues = groupedByEpic.get(result.getIssue());
            result.setIssues(createIssuesSummaryReportDTO(jiraIssues));
        });
    }

    private QBean<TestResultByCoverageAndStatusReportDTO> getProjection() {
        // Only the covered issue's id is projected; the epics are looked up from it afterwards.
        return Projections.bean(TestResultByCoverageAndStatusReportDTO.class,
                Projections.bean(IssueReportDTO.class,
                        TRACE_LINK.issueId().as("id")
                ).as("issue"),
                effort(), status(), quantity());
    }
}
