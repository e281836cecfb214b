/*
 * Ranks test runs by the number of issue links on trace links matching a TQL filter. It uses one
 * grouped query whose rows map straight into report DTOs keyed by run key and name. No
 * post-processing follows, so the returned list is exactly the query result.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IssuesReportedByTestRunReportDTO;
import com.zaldaria.tm4j.reports.dto.TestRunReportDTO;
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
 * Build the Issues reported by Test Run report.
 */
@Component
public class IssuesReportedByTestRunReport {
    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public IssuesReportedByTestRunReport(TQLQueryRunner tqlQueryRunner) {
        this.tqlQueryRunner = tqlQueryRunner;
    }

    /**
     * Run this report using the TQL provided as argument.
     *
     * @param tql string containing the TQL
     * @return results list
     */
    public List<IssuesReportedByTestRunReportDTO> build(String tql) {
        // Projections.bean fills properties by alias, so "key", "name", "testRun" and "quantity"
        // must match the DTO property names.
        QBean<IssuesReportedByTestRunReportDTO> projection = Projections.bean(IssuesReportedByTestRunReportDTO.class,
                Projections.bean(TestRunReportDTO.class,
                        TQLTables.TEST_RUN.key().as("key"),
                        TQLTables.TEST_RUN.name().as("name")
                ).as("testRun"),
                TQLTables.TRACE_LINK.issueId().count().as("quantity")
        );

        List<IssuesReportedByTestRunReportDTO> results = tqlQueryRunner.select(projection)
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported())
                .where(tql)
                .addCondition(TQLTables.TRACE_LINK.issueId().isNotNull())
                .addCondition(TQLTables.TEST_RUN.id().isNotNull())
                .groupBy(TQLTables.TEST_RUN.key(), TQLTables.TEST_RUN.name())
                .orderBy(TQLTables.TRACE_LINK.issueId().count().as("quantity").desc())
                .execute();

        return results;
    }
}
