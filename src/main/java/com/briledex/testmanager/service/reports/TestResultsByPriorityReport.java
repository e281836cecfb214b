/*
 * Builds a test-result report broken down by test-case priority. `build` runs one aggregated query
 * over test results, filtered by the caller's TQL string, that counts results per priority and
 * status. It then folds the rows into one report DTO per priority. The priority name and i18nKey
 * come from the joined priority table, so this report needs no separate lookup.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.PriorityDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByPriorityAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByPriorityReportDTO;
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
public class TestResultsByPriorityReport {
    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public TestResultsByPriorityReport(
            final TQLQueryRunner tqlQueryRunner
    ) {
        this.tqlQueryRunner = tqlQueryRunner;
    }

    public List<TestResultsByPriorityReportDTO> build(
            final String tql
    ) {
        // The priority bean takes its id from the test case and its name and i18nKey from the
        // priority table. Each row then describes one priority with one status and that pair's
        // count.
        final QBean<TestResultByPriorityAndStatusReportDTO> projection =
                Projections.bean(
                        TestResultByPriorityAndStatusReportDTO.class,
                        Projections.bean(
                                PriorityDTO.class,
                                TQLTables.TEST_CASE.priorityId().as("id"),
                                TQLTables.TEST_CASE_PRIORITY.name().as("name"),
                                TQLTables.TEST_CASE_PRIORITY.i18nKey().as("i18nKey")
                        ).as("priority"),
                        Projections.bean(
                                StatusReportDTO.class,
                                TQLTables.TEST_RESULT_STATUS.name().as("name"),
                                TQLTables.TEST_RESULT_STATUS.color().as("color"),
                                TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                        ).as("status"),
                        TQLTables.TEST_RESULT_STATUS.name().count().as("quantity")
                );

        // Priority name and i18nKey are projected without aggregation, so they must be in
        // `groupBy` along with the priority id. Since each id has a single name and key, adding
        // them does not split groups. For example, high-priority cases with 4 passes and 2
        // failures give two rows.
        final List<TestResultByPriorityAndStatusReportDTO> results = this.tqlQueryRunner
                .select(projection)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .groupBy(
                        TQLTables.TEST_CASE.priorityId(),
                        TQLTables.TEST_CASE_PRIORITY.name(),
                        TQLTables.TEST_CASE_PRIORITY.i18nKey(),
                        TQLTables.TEST_RESULT_STATUS.name(),
                        TQLTables.TEST_RESULT_STATUS.color(),
                        TQLTables.TEST_RESULT_STATUS.i18nKey()
                )
                .execute();

        return groupResultsByPriority(results);
    }

    /**
     * Rows are grouped on `PriorityDTO` equality, which here covers id, name and i18nKey as the
     * query set them. The `HashMap` behind `groupingBy` leaves report order unspecified, and an
     * empty result yields an empty list.
     */
    private List<TestResultsByPriorityReportDTO> groupResultsByPriority(
            final List<TestResultByPriorityAndStatusReportDTO> results
    ) {
        final Map<PriorityDTO, List<TestResultByPriorityAndStatusReportDTO>> grouped = results.stream()
                .collect(Collectors.groupingBy(TestResultByPriorityAndStatusReportDTO::getPriority));

        return grouped.keySet().stream()
                .map(priority ->
                        TestResultsByPriorityReportDTO.createForPriority(priority, grouped.get(priority))
                )
                .collect(Collectors.toList());
    }
}
