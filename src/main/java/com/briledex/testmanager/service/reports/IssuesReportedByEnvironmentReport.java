/*
 * Counts the linked issues on test results per environment name for the caller's TQL filter, and
 * returns the 25 largest groups, highest first.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.EnvironmentReportDTO;
import com.zaldaria.tm4j.reports.dto.IssuesReportedByEnvironmentReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForIssuesReported;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssuesReportedByEnvironmentReport {

    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public IssuesReportedByEnvironmentReport(TQLQueryRunner tqlQueryRunner) {
        this.tqlQueryRunner = tqlQueryRunner;
    }

    /**
     * Rows without an issue id are excluded before grouping. Every joined row that has an issue id
     * adds one to its environment's quantity, so one issue linked to two results in the same
     * environment counts twice.
     */
    public List<IssuesReportedByEnvironmentReportDTO> build(String tql) {

        QBean<IssuesReportedByEnvironmentReportDTO> projection = Projections.bean(IssuesReportedByEnvironmentReportDTO.class,
                Projections.bean(EnvironmentReportDTO.class, TQLTables.ENVIRONMENT.name().as("name")).as("environment"),
                TQLTables.TRACE_LINK.issueId().count().as("quantity"));

        List<IssuesReportedByEnvironmentReportDTO> results = tqlQueryRunner
                .select(projection)
                .from(TQLTables.TRACE_LINK)
                .join(new TQLJoinBuilderForIssuesReported())
                .with(new TQLWhereClauseFactoryForTestResultWithJoinToIssuesReported())
                .where(tql)
                .addCondition(TQLTables.TRACE_LINK.issueId().isNotNull())
                .groupBy(TQLTables.ENVIRONMENT.name())
                .orderBy(TQLTables.TRACE_LINK.issueId().count().as("quantity").desc())
                .limit(25)
                .execute();

        return results;
    }
}
