/*
 * Builds a report of test case counts per project and status. A grouped TQL query counts latest,
 * non-archived test cases per status and project, and groupByProject gathers the rows into one
 * entry per project. Each entry's project then receives its name from JiraDependenciesResolver.
 * The entries are returned in hash-map order, without sorting.
 */
package com.briledex.testmanager.service.reports;

import static com.querydsl.core.types.Projections.bean;
import static java.util.stream.Collectors.groupingBy;

import com.zaldaria.tm4j.reports.dto.ProjectReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByProjectDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByProjectReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCase;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.atlassian.activeobjects.tx.Transactional;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestCasesCreatedByProjectReport {

    private final TQLQueryRunner tqlQueryRunner;

    private final JiraDependenciesResolver jiraDependenciesResolver;

    @Autowired
    public TestCasesCreatedByProjectReport(TQLQueryRunner tqlQueryRunner,
                                           JiraDependenciesResolver jiraDependenciesResolver) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    public List<TestCasesCreatedByProjectReportDTO> build(String tql) {

        // Each row pairs a status with a project id and the number of test cases having both; the
        // count is taken over status names within each group.
        QBean<TestCasesCreatedByProjectDTO> projection = bean(TestCasesCreatedByProjectDTO.class,
            bean(StatusReportDTO.class,
                TQLTables.TEST_CASE_STATUS.name().as("name"),
                TQLTables.TEST_CASE_STATUS.color().as("color"),
                TQLTables.TEST_CASE_STATUS.i18nKey().as("i18nKey"),
                TQLTables.TEST_CASE_STATUS.index().as("index")
            ).as("status"),
            bean(ProjectReportDTO.class,
                TQLTables.TEST_CASE.projectId().as("id")
            ).as("project"),
            TQLTables.TEST_CASE_STATUS.name().count().as("quantity")
        );

        List<TestCasesCreatedByProjectDTO> results = tqlQueryRunner
            .select(projection)
            .from(TQLTables.TEST_CASE)
            .join(new TQLJoinBuilderForTestCase())
            .with(new TQLWhereClauseFactoryForTestCase())
            .where(tql)
            .addCondition(TQLTables.TEST_CASE.latestVersion().isTrue())
            .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()))
            .groupBy(TQLTables.TEST_CASE_STATUS.index(),
                TQLTables.TEST_CASE.projectId(),
                TQLTables.TEST_CASE_STATUS.name(),
                TQLTables.TEST_CASE_STATUS.color(),
                TQLTables.TEST_CASE_STATUS.i18nKey())
            .execute();

        List<TestCasesCreatedByProjectReportDTO> testCasesCreatedByUserReportDTOS = groupByProject(results);

        // The name is added only to the ProjectReportDTO used as the group key, while each row in
        // testCases keeps its own project object; doing it after grouping means the name cannot
        // affect which rows were grouped together.
        testCasesCreatedByUserReportDTOS.forEach(result -> jiraDependenciesResolver.addProjectName(result.getProject()));

        return testCasesCreatedByUserReportDTOS;
    }

    /**
     * Rows are grouped by ProjectReportDTO equality and each group's rows are kept as they are, so
     * the per-status counts from the query are neither merged nor re-counted.
     */
    private List<TestCasesCreatedByProjectReportDTO> groupByProject(List<TestCasesCreatedByProjectDTO> results) {
        Map<ProjectReportDTO, List<TestCasesCreatedByProjectDTO>> groupedByUser = results.stream().collect(groupingBy(TestCasesCreatedByProjectDTO::getProject));

        return groupedByUser.entrySet().stream()
            .map(entry -> {

                TestCasesCreatedByProjectReportDTO reportDTO = new TestCasesCreatedByProjectReportDTO();

                List<TestCasesCreatedByProjectDTO> testCases = entry.getValue();
                reportDTO.setProject(entry.getKey());
                reportDTO.setTestCases(testCases);

                return reportDTO;
            })
            .collect(Collectors.toList());

    }

}
