/*
 * Counts test cases per priority in a single grouped query. The query projects rows straight into
 * report beans, each with a nested PriorityDTO and a row count. Only the latest version of each
 * test case is counted, and only when it is not archived.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.PriorityDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByPriorityReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCase;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;

public abstract class TestCasesCreatedByPriorityReport {

    private final TQLQueryRunner tqlQueryRunner;

    public TestCasesCreatedByPriorityReport(TQLQueryRunner tqlQueryRunner) {
        this.tqlQueryRunner = tqlQueryRunner;
    }

    public List<TestCasesCreatedByPriorityReportDTO> build(String tql) {
        // Projections.bean fills bean properties by alias, so id, name, i18nKey, priority and
        // quantity must match the DTO property names; renaming either side leaves that field
        // unset.
        QBean<TestCasesCreatedByPriorityReportDTO> projection = Projections.bean(TestCasesCreatedByPriorityReportDTO.class,
                Projections.bean(PriorityDTO.class,
                        TQLTables.TEST_CASE.priorityId().as("id"),
                        TQLTables.TEST_CASE_PRIORITY.name().as("name"),
                        TQLTables.TEST_CASE_PRIORITY.i18nKey().as("i18nKey")
                ).as("priority"),
                TQLTables.TEST_CASE.priorityId().count().as("quantity"));

        return tqlQueryRunner
                .select(projection)
                    .from(TQLTables.TEST_CASE)
                    .join(new TQLJoinBuilderForTestCase())
                    .with(new TQLWhereClauseFactoryForTestCase())
                    .where(tql)
                .addCondition(TQLTables.TEST_CASE.latestVersion().isTrue())
                .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()))
                .groupBy(TQLTables.TEST_CASE_PRIORITY.i18nKey(),TQLTables.TEST_CASE_PRIORITY.name(), TQLTables.TEST_CASE.priorityId())
                .execute();
    }
}
