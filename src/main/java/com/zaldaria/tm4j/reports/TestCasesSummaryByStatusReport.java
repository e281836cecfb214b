/*
 * Counts test cases per status and adds each status's percentage. A single grouped query,
 * restricted to latest non-archived versions, projects its rows into StatusSummaryReportDTO beans.
 * The static addPercentages then works over the whole result list before it is returned.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusSummaryReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCase;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;

public abstract class TestCasesSummaryByStatusReport {

    private final TQLQueryRunner tqlQueryRunner;

    public TestCasesSummaryByStatusReport(TQLQueryRunner tqlQueryRunner) {
        this.tqlQueryRunner = tqlQueryRunner;
    }

    public List<StatusSummaryReportDTO> build(String tql) {
        // Projections.bean fills properties by alias, so status, name, color, i18nKey and quantity
        // must match the DTO property names.
        QBean<StatusSummaryReportDTO> projection = Projections.bean(StatusSummaryReportDTO.class,
                Projections.bean(StatusReportDTO.class,
                        TQLTables.TEST_CASE_STATUS.name().as("name"),
                        TQLTables.TEST_CASE_STATUS.color().as("color"),
                        TQLTables.TEST_CASE_STATUS.i18nKey().as("i18nKey")
                ).as("status"),
                TQLTables.TEST_CASE_STATUS.name().count().as("quantity"));

        List<StatusSummaryReportDTO> results = tqlQueryRunner
                .select(projection)
                    .from(TQLTables.TEST_CASE)
                    .join(new TQLJoinBuilderForTestCase())
                    .with(new TQLWhereClauseFactoryForTestCase())
                    .where(tql)
                .addCondition(TQLTables.TEST_CASE.latestVersion().isTrue())
                .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()))
                .groupBy(TQLTables.TEST_CASE_STATUS.name(),
                        TQLTables.TEST_CASE_STATUS.color(),
                        TQLTables.TEST_CASE_STATUS.i18nKey())
                .execute();

        // Runs after the query because percentages need every status count; it works on the
        // returned list itself, which is then returned as is.
        StatusSummaryReportDTO.addPercentages(results);

        return results;
    }
}
