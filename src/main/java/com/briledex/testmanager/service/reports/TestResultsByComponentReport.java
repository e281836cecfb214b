/*
 * Builds a test-result report broken down by test-case component. `build` runs one aggregated
 * query over test results, filtered by the caller's TQL string, that counts results per component
 * and status. It then hands the component DTOs of every row to the resolver for name lookup.
 * Finally it folds the rows into one report DTO per component. The resolver call happens before
 * grouping, so it sees the same component objects that later serve as grouping keys.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.ComponentReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByComponentAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByComponentReportDTO;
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
public class TestResultsByComponentReport {
    /**
     * Resolves component names for the component DTOs, which the query fills with only their id.
     */
    private final JiraDependenciesResolver jiraDependenciesResolver;
    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public TestResultsByComponentReport(
            final TQLQueryRunner tqlQueryRunner,
            final JiraDependenciesResolver jiraDependenciesResolver
    ) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    public List<TestResultsByComponentReportDTO> build(
            final String tql
    ) {
        // Each query row becomes a bean with a nested component holding only the id, a nested
        // status with name, color and i18nKey, and a quantity that counts status names in the
        // group.
        final QBean<TestResultByComponentAndStatusReportDTO> projection =
                Projections.bean(
                        TestResultByComponentAndStatusReportDTO.class,
                        Projections.bean(
                                ComponentReportDTO.class,
                                TQLTables.TEST_CASE.componentId().as("id")
                        ).as("component"),
                        Projections.bean(
                                StatusReportDTO.class,
                                TQLTables.TEST_RESULT_STATUS.name().as("name"),
                                TQLTables.TEST_RESULT_STATUS.color().as("color"),
                                TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                        ).as("status"),
                        TQLTables.TEST_RESULT_STATUS.name().count().as("quantity")
                );

        // Every non-aggregated projected column is listed in `groupBy`, so the query returns one
        // row per component and status. For example, three passed results and one failed result in
        // component 10 come back as two rows with quantities 3 and 1.
        final List<TestResultByComponentAndStatusReportDTO> results = this.tqlQueryRunner
                .select(projection)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .groupBy(TQLTables.TEST_CASE.componentId(), TQLTables.TEST_RESULT_STATUS.name(),
                        TQLTables.TEST_RESULT_STATUS.color(), TQLTables.TEST_RESULT_STATUS.i18nKey())
                .execute();

        // The collected list has one entry per row, so a component that appears with several
        // statuses is passed to the resolver once per row.
        this.jiraDependenciesResolver.addComponentNames(results.stream()
                .map(TestResultByComponentAndStatusReportDTO::getComponent).collect(Collectors.toList()));
        return groupResultsByComponent(results);
    }

    /**
     * `groupingBy` keys on the equality of `ComponentReportDTO`, and its default map is a
     * `HashMap`. Output order therefore follows the map's key set, not the query order. An empty
     * result list gives an empty report list.
     */
    private List<TestResultsByComponentReportDTO> groupResultsByComponent(
            final List<TestResultByComponentAndStatusReportDTO> results
    ) {
        final Map<ComponentReportDTO, List<TestResultByComponentAndStatusReportDTO>> grouped = results.stream()
                .collect(Collectors.groupingBy(TestResultByComponentAndStatusReportDTO::getComponent));

        return grouped.keySet().stream()
                .map(component ->
                        TestResultsByComponentReportDTO.createForComponent(component, grouped.get(component))
                )
                .collect(Collectors.toList());
    }

}
