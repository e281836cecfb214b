/*
 * Ranks test plans by the number of issue links on trace links matching a TQL filter, using one
 * grouped query mapped into report DTOs. It joins through
 * TQLJoinBuilderForIssuesReportedByTestPlan and groups on plan key and name. No post-processing
 * follows, so the query result is returned as is.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.IssuesReportedByTestPlanReportDTO;
import com.zaldaria.tm4j.reports.dto.TestPlanReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForIssuesReportedByTestPlan;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Build the Issues reported by Test Plan report.
 */
@Component
public class IssuesReportedByTestPlanReport {
    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public IssuesReportedByTestPlanReport(TQLQueryRunner tqlQueryRunner) {
        this.tqlQueryRunner = tqlQueryRunner;
    }

    /**
     * Run this report using the TQL provided as argument.
     *
     * @param tql string containing the TQL
     * @return results list
     */
    public List<IssuesReportedByTestPlanReportDTO> build(String tql) {
        // Aliases must match the DTO property names, since Projections.bean fills beans by name.
        // Each row holds a plan key and name plus its count.
        QBean<IssuesReportedByTestPlanReportDTO> projection = Projections.bean(IssuesReportedByTestPlanReportDTO.class,
                Projections.bean(TestPlanReportDTO.class,
                        TQLTables.TEST_PLAN.key().as("key"),
                        TQLTables.TEST_PLAN.name().as("name")
                ).as("testPlan"),
                TQLTables.TRACE_LINK.issueId().count().as("quantity")
        );

        List<IssuesReportedByTestPlanReportDTO> results = tqlQueryRunner.select(projection)
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReportedByTestPlan())
                .with(new TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported())
                .where(tql)
                .addCondition(TQLTables.TRACE_LINK.issueId().isNotNull())
                .addCondition(TQLTables.TEST_RESULT.testRunId().isNotNull())
                .groupBy(TQLTables.TEST_PLAN.key(), TQLTables.TEST_PLAN.name())
                .orderBy(TQLTables.TRACE_LINK.issueId().count().as("quantity").desc())
                .execute();

        return results;
    }
}
