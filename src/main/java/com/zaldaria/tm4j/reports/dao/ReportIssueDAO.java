/*
 * Fetches the issue trace links reported against a set of test results with one Querydsl query run
 * through the accessor given at construction; each row becomes a trace-link DTO whose nested issue
 * holds only its id.
 */
package com.zaldaria.tm4j.reports.dao;

import com.zaldaria.tm4j.reports.dto.IssueReportDTO;
import com.zaldaria.tm4j.reports.dto.TraceLinkReportDTO;
import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;

import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_SCRIPT_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;
import static com.querydsl.core.types.Projections.bean;

public abstract class ReportIssueDAO {

    private TQLDatabaseAccessor tqlDatabaseAccessor;

    public ReportIssueDAO(TQLDatabaseAccessor tqlDatabaseAccessor) {
        this.tqlDatabaseAccessor = tqlDatabaseAccessor;
    }

    /**
     * A link qualifies when it has an issue and either names one of the given test results
     * directly or points to a test script result belonging to one; the left join keeps links with
     * no script result, leaving testResultIdFromTestScript null.
     */
    public List<TraceLinkReportDTO> getAllIssuesReported(List<Long> testResultIds) {
        List<TraceLinkReportDTO> issuesReported = tqlDatabaseAccessor.run(query -> query
            .select(bean(TraceLinkReportDTO.class,
                bean(IssueReportDTO.class, TRACE_LINK.issueId().as("id")).as("issue"),
                TRACE_LINK.testResultId().as("testResultId"),
                TEST_SCRIPT_RESULT.testResultId().as("testResultIdFromTestScript"))
            )
            .from(TRACE_LINK)
            .where(TRACE_LINK.issueId().isNotNull())
            .where(TRACE_LINK.testResultId().in(testResultIds).or(TEST_SCRIPT_RESULT.testResultId().in(testResultIds)))
            //get test_id from test_script_result table
            .leftJoin(TRACE_LINK.testScriptResult(), TEST_SCRIPT_RESULT)
            .fetch());

        return issuesReported;
    }


}
