/*
 * Builds a report of test case counts per folder and status. One grouped TQL query counts latest,
 * non-archived test cases by status, folder and project, and groupByFolder gathers those rows into
 * one report entry per folder. Each entry then gets its project name and folder path from the
 * helper services before the list is sorted. ReportFolderUtils is used twice: setFlattenIndexes
 * during grouping and addFolderPath afterwards, both on the folder objects that became group keys.
 */
package com.briledex.testmanager.service.reports;

import static com.querydsl.core.types.Projections.bean;

import com.zaldaria.tm4j.reports.dto.FolderReportDTO;
import com.zaldaria.tm4j.reports.dto.ProjectReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByFolderDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByFolderReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCase;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.atlassian.activeobjects.tx.Transactional;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.briledex.testmanager.service.reports.utils.ReportFolderUtils;
import com.querydsl.core.types.QBean;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestCasesCreatedByFolderReport {


    private final TQLQueryRunner tqlQueryRunner;

    private final JiraDependenciesResolver jiraDependenciesResolver;
    private final ReportFolderUtils reportFolderUtils;

    @Autowired
    public TestCasesCreatedByFolderReport(
        TQLQueryRunner tqlQueryRunner,
        JiraDependenciesResolver jiraDependenciesResolver,
        ReportFolderUtils reportFolderUtils) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.reportFolderUtils = reportFolderUtils;
    }

    public List<TestCasesCreatedByFolderReportDTO> build(String tql) {

        // The folder id and testCaseProjectId come from the test case, while name, parent, index
        // and the nested project id come from the folder table; quantity counts status names in
        // each group.
        QBean<TestCasesCreatedByFolderDTO> projection = bean(TestCasesCreatedByFolderDTO.class,
            bean(StatusReportDTO.class,
                TQLTables.TEST_CASE_STATUS.name().as("name"),
                TQLTables.TEST_CASE_STATUS.color().as("color"),
                TQLTables.TEST_CASE_STATUS.i18nKey().as("i18nKey"),
                TQLTables.TEST_CASE_STATUS.index().as("index")
            ).as("status"),
            bean(FolderReportDTO.class,
                TQLTables.TEST_CASE.folderId().as("id"),
                TQLTables.TEST_CASE_FOLDER.name().as("name"),
                TQLTables.TEST_CASE_FOLDER.parentId().as("parentId"),
                TQLTables.TEST_CASE_FOLDER.index().as("index"),
                bean(ProjectReportDTO.class,
                    TQLTables.TEST_CASE_FOLDER.projectId().as("id")
                ).as("project"),
                TQLTables.TEST_CASE.projectId().as("testCaseProjectId")
            ).as("folder"),
            TQLTables.TEST_CASE_STATUS.name().count().as("quantity")
        );

        List<TestCasesCreatedByFolderDTO> results = tqlQueryRunner
            .select(projection)
            .from(TQLTables.TEST_CASE)
            .join(new TQLJoinBuilderForTestCase())
            .with(new TQLWhereClauseFactoryForTestCase())
            .where(tql)
            .addCondition(TQLTables.TEST_CASE.latestVersion().isTrue())
            .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()))
            .groupBy(
                TQLTables.TEST_CASE_STATUS.index(),
                TQLTables.TEST_CASE.folderId(),
                TQLTables.TEST_CASE.projectId(),
                TQLTables.TEST_CASE_FOLDER.projectId(),
                TQLTables.TEST_CASE_FOLDER.parentId(),
                TQLTables.TEST_CASE_FOLDER.index(),
                TQLTables.TEST_CASE_FOLDER.name(),
                TQLTables.TEST_CASE_STATUS.name(),
                TQLTables.TEST_CASE_STATUS.color(),
                TQLTables.TEST_CASE_STATUS.i18nKey()
            )
            .execute();

        List<TestCasesCreatedByFolderReportDTO> testCasesCreatedByFolderReportDTOList = groupByFolder(results);

        // Names and paths are added after grouping, to the folder object kept as each group's key;
        // the FolderReportDTO in each row of testCases is a separate object passed to neither
        // call.
        testCasesCreatedByFolderReportDTOList.forEach(result -> {
            jiraDependenciesResolver.addProjectName(result.getFolder().getProject());
            reportFolderUtils.addFolderPath(result.getFolder());
        });


        // natural order first, then a stable sort by project id
        testCasesCreatedByFolderReportDTOList.sort(null);
        // List.sort with a null comparator uses natural ordering, so the report DTO must be
        // Comparable or a ClassCastException is thrown; a null project id makes this comparator
        // throw NullPointerException.
        testCasesCreatedByFolderReportDTOList.sort(Comparator.comparing(TestCasesCreatedByFolderReportDTO::getProjectId));

        return testCasesCreatedByFolderReportDTOList;
    }

    private List<TestCasesCreatedByFolderReportDTO> groupByFolder(List<TestCasesCreatedByFolderDTO> results) {
        Map<FolderReportDTO, List<TestCasesCreatedByFolderDTO>> groupedByFolder = results.stream().collect(Collectors.groupingBy(TestCasesCreatedByFolderDTO::getFolder));

        // Groups whose folder id is null (taken from the test case's folderId) are left out of
        // setFlattenIndexes but still become report entries below.
        List<FolderReportDTO> folderReportDTOs = groupedByFolder.keySet().stream().filter(e -> e.getId() != null).collect(Collectors.toList());
        reportFolderUtils.setFlattenIndexes(folderReportDTOs);
        return groupedByFolder.entrySet().stream()
            .map(entry -> {

                TestCasesCreatedByFolderReportDTO reportDTO = new TestCasesCreatedByFolderReportDTO();

                List<TestCasesCreatedByFolderDTO> testCases = entry.getValue();
                reportDTO.setFolder(entry.getKey());
                reportDTO.setTestCases(testCases);
                // The entry's project id is the test case's project, not the folder's, and it is
                // the key the final sort uses.
                reportDTO.setProjectId(entry.getKey().getTestCaseProjectId());
                return reportDTO;
            })
            .collect(Collectors.toList());

    }
}
