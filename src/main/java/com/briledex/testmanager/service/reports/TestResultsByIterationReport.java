/*
 * Builds a test-result report broken down by iteration. `build` runs one aggregated query over
 * test results, filtered by the caller's TQL string, that counts results per iteration name and
 * status. It then folds the resulting rows into one report DTO per iteration. No name resolution
 * is needed because the iteration name comes straight from the query.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IterationReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByIterationAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByIterationReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultsByIterationReport {
    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public TestResultsByIterationReport(
            final TQLQueryRunner tqlQueryRunner
    ) {
        this.tqlQueryRunner = tqlQueryRunner;
    }

    public List<TestResultsByIterationReportDTO> build(
            final String tql
    ) {
        // The iteration bean carries only the name, so iterations are told apart by name alone.
        final QBean<TestResultByIterationAndStatusReportDTO> projection =
                Projections.bean(
                        TestResultByIterationAndStatusReportDTO.class,
                        Projections.bean(
                                IterationReportDTO.class,
                                TQLTables.ITERATION.name().as("name")
                        ).as("iteration"),
                        Projections.bean(
                                StatusReportDTO.class,
                                TQLTables.TEST_RESULT_STATUS.name().as("name"),
                                TQLTables.TEST_RESULT_STATUS.color().as("color"),
                                TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                        ).as("status"),
                        TQLTables.TEST_RESULT_STATUS.name().count().as("quantity")
                );

        // Grouping is by iteration name, not id, so two iterations that share a name are counted
        // together in one row per status.
        final List<TestResultByIterationAndStatusReportDTO> results = this.tqlQueryRunner
                .select(projection)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .groupBy(TQLTables.ITERATION.name(), TQLTables.TEST_RESULT_STATUS.name(),
                        TQLTables.TEST_RESULT_STATUS.color(), TQLTables.TEST_RESULT_STATUS.i18nKey())
                .execute();

        return groupResultsByComponent(results);
    }

    /**
     * Rows are grouped on `IterationReportDTO` equality into a `HashMap`, so report order is
     * unspecified and an empty result gives an empty list.
     */
    private List<TestResultsByIterationReportDTO> groupResultsByComponent(
            final List<TestResultByIterationAndStatusReportDTO> results
    ) {
        final Map<IterationReportDTO, List<TestResultByIterationAndStatusReportDTO>> grouped = results.stream()
                .collect(Collectors.groupingBy(TestResultByIterationAndStatusReportDTO::getIteration));

        return grouped.keySet().stream()
                .map(iteration ->
                        TestResultsByIterationReportDTO.createForIteration(iteration, grouped.get(iteration))
                )
                .collect(Collectors.toList());
    }
}
