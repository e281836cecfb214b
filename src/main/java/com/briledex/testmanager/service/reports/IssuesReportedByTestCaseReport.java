/*
 * Lists test cases ranked by how many issue links their matching results carry, using one grouped
 * query mapped straight into report DTOs. The caller's limit caps the number of rows, so a small
 * value returns only the test cases with the highest counts.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IssuesReportedByTestCaseReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCaseReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForIssuesReported;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Build the Issues reported by Test Case report.
 */
@Component
public class IssuesReportedByTestCaseReport {
    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public IssuesReportedByTestCaseReport(TQLQueryRunner tqlQueryRunner) {
        this.tqlQueryRunner = tqlQueryRunner;
    }

    /**
     * Run this report using the TQL provided as argument.
     *
     * @param tql string containing the TQL
     * @return results list
     */
    public List<IssuesReportedByTestCaseReportDTO> build(String tql, Integer limit) {
        // Aliases must match the DTO property names because Projections.bean populates beans by
        // name. The nested TestCaseReportDTO receives the key and the name.
        QBean<IssuesReportedByTestCaseReportDTO> projection = Projections.bean(IssuesReportedByTestCaseReportDTO.class,
                Projections.bean(TestCaseReportDTO.class,
                        TQLTables.TEST_CASE.key().as("key"),
                        TQLTables.TEST_CASE.name().as("name")
                ).as("testCase"),
                TQLTables.TRACE_LINK.issueId().count().as("quantity")
        );

        List<IssuesReportedByTestCaseReportDTO> results = tqlQueryRunner.select(projection)
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported())
                .where(tql)
                .addCondition(TQLTables.TRACE_LINK.issueId().isNotNull())
                .groupBy(TQLTables.TEST_CASE.key(), TQLTables.TEST_CASE.name())
                .orderBy(TQLTables.TRACE_LINK.issueId().count().as("quantity").desc())
                .limit(limit)
                .execute();

        return results;
    }
}
