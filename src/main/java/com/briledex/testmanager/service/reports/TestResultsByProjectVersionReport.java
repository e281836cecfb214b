/*
 * Builds a test-result report broken down by the project version of each result's test run.
 * `build` runs one aggregated query over test results, filtered by the caller's TQL string, that
 * counts results per version id and status. It then passes the version DTOs to the resolver for
 * their names. Finally it folds the rows into one report DTO per version. The resolver call comes
 * before grouping, so it handles the same version objects that then act as grouping keys.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.ProjectVersionReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByProjectVersionAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByProjectVersionReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultsByProjectVersionReport {
    /**
     * Resolves project-version names for the version DTOs, which the query fills with only their
     * id.
     */
    private final JiraDependenciesResolver jiraDependenciesResolver;
    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public TestResultsByProjectVersionReport(
            final TQLQueryRunner tqlQueryRunner,
            final JiraDependenciesResolver jiraDependenciesResolver
    ) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    public List<TestResultsByProjectVersionReportDTO> build(
            final String tql
    ) {
        // The version is taken from the test run, not the test case, so results are counted
        // against the version their run targeted.
        final QBean<TestResultByProjectVersionAndStatusReportDTO> projection =
                Projections.bean(
                        TestResultByProjectVersionAndStatusReportDTO.class,
                        Projections.bean(
                                ProjectVersionReportDTO.class,
                                TQLTables.TEST_RUN.versionId().as("id")
                        ).as("version"),
                        Projections.bean(
                                StatusReportDTO.class,
                                TQLTables.TEST_RESULT_STATUS.name().as("name"),
                                TQLTables.TEST_RESULT_STATUS.color().as("color"),
                                TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                        ).as("status"),
                        TQLTables.TEST_RESULT_STATUS.name().count().as("quantity")
                );

        // Grouping by version id plus every projected status column yields one row per version and
        // status. For example, a version with 5 passes and 1 blocked result gives two rows.
        final List<TestResultByProjectVersionAndStatusReportDTO> results = this.tqlQueryRunner
                .select(projection)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .groupBy(TQLTables.TEST_RUN.versionId(), TQLTables.TEST_RESULT_STATUS.name(),
                        TQLTables.TEST_RESULT_STATUS.color(), TQLTables.TEST_RESULT_STATUS.i18nKey())
                .execute();

        // Each row contributes its version DTO, so a version with several statuses appears once
        // per row in the list given to the resolver.
        jiraDependenciesResolver.addProjectVersionNames(results.stream()
                .map(TestResultByProjectVersionAndStatusReportDTO::getVersion).collect(Collectors.toList()));

        return groupResultsByProjectVersion(results);
    }

    /**
     * Rows are grouped on `ProjectVersionReportDTO` equality into a `HashMap`, so version order in
     * the report is unspecified and an empty result gives an empty list.
     */
    private List<TestResultsByProjectVersionReportDTO> groupResultsByProjectVersion(
            final List<TestResultByProjectVersionAndStatusReportDTO> results
    ) {
        final Map<ProjectVersionReportDTO, List<TestResultByProjectVersionAndStatusReportDTO>>
                grouped = results.stream()
                .collect(Collectors.groupingBy(TestResultByProjectVersionAndStatusReportDTO::getVersion));

        return grouped.keySet().stream()
                .map(version ->
                        TestResultsByProjectVersionReportDTO.createForVersion(version, grouped.get(version))
                )
                .collect(Collectors.toList());
    }
}
