/*
 * Builds the environment scorecard: results are grouped by environment name and status through the
 * base query, folded into one row per name, given the issues reported during testing, and turned
 * into percentages. Issues are attached by the base class's addIssues. It gets the DAO's
 * environment map, a function that reads each row's environment name as the key, and the
 * IssueManager.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.EnvironmentReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByEnvironmentAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByEnvironmentReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.reports.dao.IssuesReportedDuringTestingReportDAO;
import com.briledex.testmanager.service.reports.dao.StatusReportDAO;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.ENVIRONMENT;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

/**
 * Scorecard of test results per environment name. Results without an environment share one row
 * named "", the key the issue lookup uses for them too.
 */
@Component
@Transactional
public class TestResultsScorecardByEnvironmentReport extends TestResultsScorecardReport {
    /**
     * Must stay equal to the issue lookup's key for results without environment, or that row gets
     * no issues.
     */
    private static final String NO_ENVIRONMENT = "";

    private final IssueManager issueManager;
    private final IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO;

    @Autowired
    public TestResultsScorecardByEnvironmentReport(TQLQueryRunner tqlQueryRunner,
                                                   @ComponentImport IssueManager issueManager,
                                                   StatusReportDAO statusReportDAO,
                                                   IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO,
                                                   ProjectDAO projectDAO) {
        super(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult(), statusReportDAO, projectDAO);
        this.issueManager = issueManager;
        this.issuesReportedDuringTestingReportDAO = issuesReportedDuringTestingReportDAO;
    }

    public TestResultScorecardReportDTO build(String tql) {
        // Grouped by name, not by id, so distinct environments with the same name merge into one
        // row.
        Expression[] groupBy = withStatus(ENVIRONMENT.name());
        List<TestResultByEnvironmentAndStatusReportDTO> resultsByEnvironmentAndStatus = build(tql, getProjection(), groupBy);
        List<StatusReportDTO> allStatuses = getStatuses(resultsByEnvironmentAndStatus);

        List<TestResultScorecardByEnvironmentReportDTO> results = groupResultsByEnvironment(resultsByEnvironmentAndStatus, allStatuses);
        // The key function reads the name from each finished row, so the no-environment row must
        // carry "" for its issues to be found.
        addIssues(results, issuesReportedDuringTestingReportDAO.groupedByEnvironment(tql), r -> r.getEnvironment().getName(), issueManager);
        addPercentages(results);

        return createScorecard(results, allStatuses);
    }

    private List<TestResultScorecardByEnvironmentReportDTO> groupResultsByEnvironment(List<TestResultByEnvironmentAndStatusReportDTO> resultsByEnvironmentAndStatus,
                                                                                      List<StatusReportDTO> allStatuses) {
        // groupingBy rejects null keys, so a missing environment becomes "".
        Map<String, List<TestResultByEnvironmentAndStatusReportDTO>> grouped = resultsByEnvironmentAndStatus.stream()
                .collect(groupingBy(r -> r.getEnvironment().getName() != null ? r.getEnvironment().getName() : NO_ENVIRONMENT));
        // groupingBy collects into a HashMap, so row order follows hashing, not the query order.
        return grouped.keySet().stream()
                .map(environmentName -> TestResultScorecardByEnvironmentReportDTO.create(environmentName, grouped.get(environmentName), allStatuses))
                .collect(toList());
    }

    private QBean<TestResultByEnvironmentAndStatusReportDTO> getProjection() {
        // Only the name is projected; environment ids never reach the rows.
        return Projections.bean(TestResultByEnvironmentAndStatusReportDTO.class,
                Projections.bean(EnvironmentReportDTO.class,
                        ENVIRONMENT.name().as("name")
                ).as("environment"),
                effort(), status(), quantity());
    }
}
