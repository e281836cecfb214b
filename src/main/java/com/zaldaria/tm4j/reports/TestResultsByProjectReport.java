/*
 * Counts test results per project and result status with one grouped TQL query, then folds the
 * flat rows into one report entry per project. build projects each row into a
 * TestResultByProjectAndStatusReportDTO, groupResultsByProject buckets those rows by project id,
 * and the project objects of the entries are then passed to the Jira resolver. The query runner,
 * resolver and where-clause factory are set in the constructor and reused on every call.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.ProjectReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByProjectAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByProjectReportDTO;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT_STATUS;

/**
 * Build reports for the TestResults entities grouping them by project and test result status.
 *
 */
public abstract class TestResultsByProjectReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;
    /**
     * Handed to the query runner before the TQL string is applied, so it shapes how that string
     * becomes conditions on test results.
     */
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    /**
     * Supplies a new TQLWhereClauseFactoryForTestResult; the three-argument constructor takes one
     * from the caller instead.
     */
    public TestResultsByProjectReport(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver) {
        this(tqlQueryRunner, jiraDependenciesResolver, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsByProjectReport(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver, TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public List<TestResultsByProjectReportDTO> build(String tql) {

        // Each row carries the project id, the status name, color and i18n key, and the count of
        // status names in its group; nested beans are filled by property name, so each alias must
        // match a DTO property.
        QBean<TestResultByProjectAndStatusReportDTO> projection = Projections.bean(TestResultByProjectAndStatusReportDTO.class,
                Projections.bean(ProjectReportDTO.class, TEST_CASE.projectId().as("id")).as("project"),
                Projections.bean(StatusReportDTO.class,
                        TEST_RESULT_STATUS.name().as("name"),
                        TEST_RESULT_STATUS.color().as("color"),
                        TEST_RESULT_STATUS.i18nKey().as("i18nKey"))
                        .as("status"),
                TEST_RESULT_STATUS.name().count().as("quantity")
        );

        // groupBy names every non-aggregated column of the projection, so each row is one distinct
        // project and status pair. Example: project 10 with three passed and two failed results
        // yields rows (10, passed, 3) and (10, failed, 2).
        List<TestResultByProjectAndStatusReportDTO> resultsByProductAndStatus = tqlQueryRunner
                .select(projection)
                .from(TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .groupBy(TEST_CASE.projectId(), TEST_RESULT_STATUS.name(), TEST_RESULT_STATUS.color(), TEST_RESULT_STATUS.i18nKey())
                .execute();

        // The two example rows become a single entry for project 10.
        List<TestResultsByProjectReportDTO> results = groupResultsByProject(resultsByProductAndStatus);

        // Runs after grouping, so each project is passed once; the list holds the same project
        // objects the entries reference, so whatever the resolver sets on them shows in the
        // returned list.
        jiraDependenciesResolver.decorateProjects(results.stream().map(r -> r.getProject()).collect(Collectors.toList()));

        return results;
    }

    /**
     * Keys are Long project ids; output order follows the map's key iteration, not the query
     * order, and an empty query result gives an empty list.
     */
    private List<TestResultsByProjectReportDTO> groupResultsByProject(List<TestResultByProjectAndStatusReportDTO> resultsByProjectAndStatus) {
        Map<Long, List<TestResultByProjectAndStatusReportDTO>> grouped = resultsByProjectAndStatus.stream()
                .collect(Collectors.groupingBy(r -> r.getProject().getId()));

        return grouped.keySet()
                .stream()
                .map(projectId -> TestResultsByProjectReportDTO.createForProject(projectId, grouped.get(projectId)))
                .collect(Collectors.toList());
    }
}
