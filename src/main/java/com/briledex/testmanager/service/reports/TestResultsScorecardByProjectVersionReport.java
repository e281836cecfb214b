/*
 * Builds the test results scorecard with one row per version of the results' test runs. The query
 * is assembled here over test results, kept to runs that have a version, and grouped by version id
 * and status. Its rows are merged per version DTO, and the versions get their Jira names in one
 * batch. Issues grouped by version and percentages are then added before createScorecard wraps the
 * rows with the shared status list.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.ProjectVersionReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByProjectVersionAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByProjectVersionReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.reports.dao.IssuesReportedDuringTestingReportDAO;
import com.briledex.testmanager.service.reports.dao.StatusReportDAO;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

/**
 * Scorecard of test results per version of their test run, with the version name from Jira.
 * Results whose run has no version are left out, as in the issue lookup.
 */
@Component
@Transactional
public class TestResultsScorecardByProjectVersionReport extends TestResultsScorecardReport {
    /**
     * Not used by this class itself; it is only handed on to the inherited addIssues.
     */
    private final IssueManager issueManager;
    private final IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO;
    /**
     * Fills the Jira version names of the version DTOs the scorecard rows hold.
     */
    private final JiraDependenciesResolver jiraDependenciesResolver;

    @Autowired
    public TestResultsScorecardByProjectVersionReport(TQLQueryRunner tqlQueryRunner,
                                                      @ComponentImport IssueManager issueManager,
                                                      StatusReportDAO statusReportDAO,
                                                      IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO,
                                                      JiraDependenciesResolver jiraDependenciesResolver,
                                                      ProjectDAO projectDAO) {
        // The superclass gets a test result where-clause factory too, although build here puts its
        // own factory on the query.
        super(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult(), statusReportDAO, projectDAO);
        this.issueManager = issueManager;
        this.issuesReportedDuringTestingReportDAO = issuesReportedDuringTestingReportDAO;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    public TestResultScorecardReportDTO build(String tql) {
        // Built here rather than through the shared build(), because it needs the extra version
        // condition.
        List<TestResultByProjectVersionAndStatusReportDTO> resultsByProjectVersionAndStatus =
                tqlQueryRunner.select(getProjection())
                        .from(TEST_RESULT)
                        .join(new TQLJoinBuilderForTestResult())
                        .with(new TQLWhereClauseFactoryForTestResult())
                        .where(tql)
                        .addCondition(TEST_RUN.versionId().isNotNull())
                        .groupBy(withStatus(
                                TEST_RUN.versionId()))
                        .execute();
        // Status list read from the query rows and shared by every scorecard row and by the
        // scorecard.
        List<StatusReportDTO> allStatuses = getStatuses(resultsByProjectVersionAndStatus);

        // The bean projection makes a new version DTO for every query row, with only its id set.
        // Status rows of one version therefore merge only through the DTO's equals.
        List<TestResultScorecardByProjectVersionReportDTO> results = groupResultsByProjectVersion(resultsByProjectVersionAndStatus, allStatuses);

        // One batch call after grouping, so each version is resolved once rather than once per
        // status row.
        jiraDependenciesResolver.addProjectVersionNames(results.stream()
                .map(TestResultScorecardByProjectVersionReportDTO::getVersion)
                .collect(toList()));
        // Rows are matched to the DAO's issue map by version id, so that map must be keyed by the
        // same id for any issue to be found.
        addIssues(results, issuesReportedDuringTestingReportDAO.groupedByProjectVersion(tql), r -> r.getVersion().getId(), issueManager);
        addPercentages(results);

        return createScorecard(results, allStatuses);
    }

    private List<TestResultScorecardByProjectVersionReportDTO> groupResultsByProjectVersion(List<TestResultByProjectVersionAndStatusReportDTO> resultsByProjectVersionAndStatus,
                                                                                      List<StatusReportDTO> allStatuses) {
        // groupingBy keeps the first row's version DTO as the key, and that instance is the one
        // given to the row and later named.
        Map<ProjectVersionReportDTO, List<TestResultByProjectVersionAndStatusReportDTO>> grouped = resultsByProjectVersionAndStatus.stream()
                .collect(groupingBy(TestResultByProjectVersionAndStatusReportDTO::getVersion));
        // The key set has no defined order, and build does no sorting of its own.
        return grouped.keySet().stream()
                .map(version -> TestResultScorecardByProjectVersionReportDTO.create(version, grouped.get(version), allStatuses))
                .collect(toList());
    }

    private QBean<TestResultByProjectVersionAndStatusReportDTO> getProjection() {
        // Only the version id is projected, matching the grouping; the name is added afterwards
        // from Jira.
        return Projections.bean(TestResultByProjectVersionAndStatusReportDTO.class,
                Projections.bean(ProjectVersionReportDTO.class,
                        TEST_RUN.versionId().as("id")
                ).as("version"),
                effort(), status(), quantity());
    }
}
