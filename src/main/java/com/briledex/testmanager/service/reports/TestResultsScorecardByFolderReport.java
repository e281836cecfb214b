/*
 * Builds the test results scorecard with one row per test case folder. The inherited build runs
 * the TQL over test results and returns rows per folder and status. groupResultsByFolder merges
 * those rows into one scorecard row per folder id, and all rows share the status list read from
 * the query rows. Each folder DTO is then given flattened tree indexes, its path and its project
 * name. Issues reported during testing are attached per folder and percentages are added. The rows
 * are then sorted by folder order within each project before createScorecard wraps them.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.FolderReportDTO;
import com.zaldaria.tm4j.reports.dto.ProjectReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByFolderAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardByFolderReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultScorecardReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.service.reports.dao.IssuesReportedDuringTestingReportDAO;
import com.briledex.testmanager.service.reports.dao.StatusReportDAO;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.briledex.testmanager.service.reports.utils.ReportFolderUtils;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE_FOLDER;
import static com.briledex.testmanager.service.reports.utils.JiraIssueTransformer.createIssuesSummaryReportDTO;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

/**
 * Scorecard of test results per folder of their test case, in folder tree order within each
 * project. Results of test cases outside any folder share one row, which comes first.
 */
@Component
@Transactional
public class TestResultsScorecardByFolderReport extends TestResultsScorecardReport {
    /**
     * Gives the issues reported during testing for the same TQL, already grouped by folder DTO.
     */
    private final IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO;
    private final JiraDependenciesResolver jiraDependenciesResolver;
    /**
     * Used only by build, after grouping, to add flattened indexes and paths to the folder DTOs
     * the rows hold.
     */
    private final ReportFolderUtils reportFolderUtils;

    @Autowired
    public TestResultsScorecardByFolderReport(TQLQueryRunner tqlQueryRunner,
                                              StatusReportDAO statusReportDAO,
                                              IssuesReportedDuringTestingReportDAO issuesReportedDuringTestingReportDAO,
                                              JiraDependenciesResolver jiraDependenciesResolver,
                                              ReportFolderUtils reportFolderUtils,
                                              ProjectDAO projectDAO) {
        // The superclass gets the test result where-clause factory, so the TQL is read against
        // test results.
        super(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult(), statusReportDAO, projectDAO);
        this.issuesReportedDuringTestingReportDAO = issuesReportedDuringTestingReportDAO;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.reportFolderUtils = reportFolderUtils;
    }

    public TestResultScorecardReportDTO build(String tql) {
        // Every folder column the projection selects is grouped as well, so each query row is one
        // folder and status. With only the folder id in the grouping, the other selected folder
        // columns would be neither grouped nor aggregated.
        Expression[] groupBy = withStatus(TEST_CASE.folderId(),
                TEST_CASE_FOLDER.name(),
                TEST_CASE_FOLDER.parentId(),
                TEST_CASE_FOLDER.index(),
                TEST_CASE_FOLDER.projectId());
        // Results of test cases outside any folder come back here with a null folder id.
        List<TestResultByFolderAndStatusReportDTO> resultsByFolderAndStatus = build(tql, getProjection(), groupBy);
        // Read once and handed to every scorecard row and to the scorecard, so all rows carry the
        // same status list.
        List<StatusReportDTO> allStatuses = getStatuses(resultsByFolderAndStatus);

        List<TestResultScorecardByFolderReportDTO> results = groupResultsByFolder(resultsByFolderAndStatus, allStatuses);

        // Folder ids and the folder's own project decide grouping, sorting and the issue lookup;
        // paths, flattened indexes and project names only decorate the rows.
        List<FolderReportDTO> folders = results.stream()
                .map(TestResultScorecardByFolderReportDTO::getFolder)
                .collect(toList());
        // Only real folders take part in the flattened indexing; the row outside any folder has a
        // null id and is left out.
        reportFolderUtils.setFlattenIndexes(folders.stream().filter(f -> f.getId() != null).collect(toList()));
        // Paths and project names are added to every folder DTO, including the null-id row, whose
        // project was cleared during grouping.
        folders.forEach(folder -> {
            reportFolderUtils.addFolderPath(folder);
            jiraDependenciesResolver.addProjectName(folder.getProject());
        });

        // Uses the local addIssues rather than the inherited one, because issues are matched on
        // the whole folder DTO, not on a key read from the row.
        addIssues(results, tql);
        addPercentages(results);

        // Natural order (flattened index) first, then a stable sort by project.
        results.sort(null);
        // Example: rows A (project 2, index 0), B (project 1, index 3) and C (project 1, index 1)
        // become A, C, B after the first sort. After this sort they become C, B, A, because the
        // stable sort keeps C ahead of B.
        results.sort(Comparator.comparing(TestResultScorecardByFolderReportDTO::projectIdToSort));

        return createScorecard(results, allStatuses);
    }

    /**
     * Merges the status rows of each folder into one scorecard row. groupingBy keeps the first
     * row's folder DTO as the key, so that instance is the one build decorates later. The map has
     * no defined key order, which is why build sorts the rows afterwards.
     */
    private List<TestResultScorecardByFolderReportDTO> groupResultsByFolder(List<TestResultByFolderAndStatusReportDTO> resultsByFolderAndStatus,
                                                                            List<StatusReportDTO> allStatuses) {
        Map<FolderReportDTO, List<TestResultByFolderAndStatusReportDTO>> grouped = resultsByFolderAndStatus.stream()
                .collect(groupingBy(TestResultByFolderAndStatusReportDTO::getFolder));
        return grouped.keySet().stream()
                .map(folder -> {
                    // The bean projection always builds the nested project; a result outside any
                    // folder has no folder project.
                    if (folder.getId() == null) {
                        // Clearing the project after the DTO is already a map key still lets
                        // grouped.get(folder) below find it, because folder equality rests on the
                        // id alone.
                        folder.setProject(null);
                    }
                    // Each scorecard row gets every status row of its folder together with the
                    // full status list.
                    return TestResultScorecardByFolderReportDTO.create(folder, grouped.get(folder), allStatuses);
                })
                .collect(toList());
    }

    /**
     * Attaches to each row the issues reported during testing under its folder, read by a second
     * query over the same TQL.
     */
    private void addIssues(List<TestResultScorecardByFolderReportDTO> results, String tql) {
        Map<FolderReportDTO, List<Issue>> groupedByFolder = issuesReportedDuringTestingReportDAO.groupedByFolder(tql);
        results.forEach(result -> {
            // The lookup goes by folder id equality; a folder with no reported issues gets null,
            // which is passed on unchanged.
            List<Issue> jiraIssues = groupedByFolder.get(result.getFolder());
            result.setIssues(createIssuesSummaryReportDTO(jiraIssues));
        });
    }

    /**
     * Only the folder id takes part in the folder's equality here; testCaseProjectId is not
     * projected, as in the issue lookup's keys.
     */
    private QBean<TestResultByFolderAndStatusReportDTO> getProjection() {
        // Nested bean projections fill properties by alias, so each alias must match a property of
        // its DTO. The folder columns fill folder, and the folder table's project id fills a
        // nested project. effort, status and quantity come from the superclass and fill the rest
        // of the row.
        return Projections.bean(TestResultByFolderAndStatusReportDTO.class,
                Projections.bean(FolderReportDTO.class,
                        TEST_CASE.folderId().as("id"),
                        TEST_CASE_FOLDER.name().as("name"),
                        TEST_CASE_FOLDER.parentId().as("parentId"),
                        TEST_CASE_FOLDER.index().as("index"),
                        Projections.bean(ProjectReportDTO.class,
                                TEST_CASE_FOLDER.projectId().as("id")
                        ).as("project")
                ).as("folder"),
                effort(), status(), quantity());
    }
}
