/*
 * Builds the component scorecard from one grouped query: results are counted per component id and
 * status, folded into one row per component, given component names and the issues reported during
 * testing, and turned into percentages before the base class assembles the scorecard. The same
 * status list, taken from all query rows, is handed to every component row.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.ComponentReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByComponentAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByComponentReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.reports.dao.IssuesReportedDuringTestingReportDAO;
import com.briledex.testmanager.service.reports.dao.StatusReportDAO;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.briledex.testmanager.service.reports.utils.JiraIssueTransformer.createIssuesSummaryReportDTO;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

/**
 * Scorecard of test results per component of their test case. Results of test cases without a
 * component share one row whose component has no id.
 */
@Component
@Transactional
public class TestResultsScorecardByComponentReport extends TestResultsScorecardReport {
    private final IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO;
    private final JiraDependenciesResolver jiraDependenciesResolver;

    @Autowired
    public TestResultsScorecardByComponentReport(TQLQueryRunner tqlQueryRunner,
                                                 StatusReportDAO statusReportDAO,
                                                 IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO,
                                                 JiraDependenciesResolver jiraDependenciesResolver,
                                                 ProjectDAO projectDAO) {
        super(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult(), statusReportDAO, projectDAO);
        this.issuesReportedDuringTestingReportDAO = issuesReportedDuringTestingReportDAO;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    public TestResultScorecardReportDTO build(String tql) {
        // Groups by component id together with the columns withStatus adds, so each query row
        // holds one component's figures for one status.
        Expression[] groupBy = withStatus(TEST_CASE.componentId());
        List<TestResultByComponentAndStatusReportDTO> resultsByComponentAndStatus = build(tql, getProjection(), groupBy);
        // Statuses found in any row, passed to every component row so they all list the same
        // statuses.
        List<StatusReportDTO> allStatuses = getStatuses(resultsByComponentAndStatus);

        List<TestResultScorecardByComponentReportDTO> results = groupResultsByComponent(resultsByComponentAndStatus, allStatuses);

        // Names are looked up once per component row; the id alone decides equality, so the
        // issue lookup below still matches.
        jiraDependenciesResolver.addComponentNames(results.stream()
                .map(TestResultScorecardByComponentReportDTO::getComponent)
                .collect(toList()));

        addIssues(results, tql);
        addPercentages(results);

        return createScorecard(results, allStatuses);
    }

    private List<TestResultScorecardByComponentReportDTO> groupResultsByComponent(List<TestResultByComponentAndStatusReportDTO> resultsByComponentAndStatus,
                                                                                  List<StatusReportDTO> allStatuses) {
        // The key is the component DTO itself, not its id, so rows are grouped through the DTO's
        // equality; rows with a null component id fall together.
        Map<ComponentReportDTO, List<TestResultByComponentAndStatusReportDTO>> grouped = resultsByComponentAndStatus.stream()
                .collect(groupingBy(TestResultByComponentAndStatusReportDTO::getComponent));
        // groupingBy collects into a HashMap, so the order of component rows follows hashing, not
        // the query order.
        return grouped.keySet().stream()
                .map(component -> TestResultScorecardByComponentReportDTO.create(component, grouped.get(component), allStatuses))
                .collect(toList());
    }

    private void addIssues(List<TestResultScorecardByComponentReportDTO> results, String tql) {
        // Keyed by component DTO and matched against each scorecard row's component.
        Map<ComponentReportDTO, List<Issue>> groupedByComponent = issuesReportedDuringTestingReportDAO.groupedByComponent(tql);
        results.forEach(result -> {
            // A component with no reported issues gets null here, which is passed on to
            // createIssuesSummaryReportDTO as it is.
            List<Issue> jiraIssues = groupedByComponent.get(result.getComponent());
            result.setIssues(createIssuesSummaryReportDTO(jiraIssues));
        });
    }

    private QBean<TestResultByComponentAndStatusReportDTO> getProjection() {
        // Only the component id is projected; names are added later through addComponentNames.
        return Projections.bean(TestResultByComponentAndStatusReportDTO.class,
                Projections.bean(ComponentReportDTO.class,
                        TEST_CASE.componentId().as("id")
                ).as("component"),
                effort(), status(), quantity());
    }
}
