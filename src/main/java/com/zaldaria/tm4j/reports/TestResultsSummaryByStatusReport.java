/*
 * Counts the test results that match a TQL query for each test result status, using the same join
 * and where-clause factory as the paged test result report. Rows are grouped by status name, color
 * and i18n key. The resulting list of status summaries is then passed to
 * StatusSummaryReportDTO.addPercentages before it is returned.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusSummaryReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;

public abstract class TestResultsSummaryByStatusReport
{
    private final TQLQueryRunner tqlQueryRunner;
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    /**
     * Delegates with a new default where-clause factory.
     */
    public TestResultsSummaryByStatusReport(TQLQueryRunner tqlQueryRunner)
    {
        this(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsSummaryByStatusReport(TQLQueryRunner tqlQueryRunner,
                                            TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory)
    {
        this.tqlQueryRunner = tqlQueryRunner;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public List<StatusSummaryReportDTO> build(String tql)
    {
        // quantity is a COUNT over the status name, which in SQL skips rows where that name is
        // null.
        QBean<StatusSummaryReportDTO> projection =
                Projections.bean(StatusSummaryReportDTO.class,
                        new Expression[] {
                                Projections.bean(StatusReportDTO.class,
                                    new Expression[]{
                                            TQLTables.TEST_RESULT_STATUS.name().as("name"),
                                            TQLTables.TEST_RESULT_STATUS.color().as("color"),
                                            TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey")}).as("status"),
                                TQLTables.TEST_RESULT_STATUS.name().count().as("quantity")
                        });

        // Every non-aggregated projected column is listed in groupBy, as SQL grouping requires; no
        // paging or ordering is applied.
        List<StatusSummaryReportDTO> results = tqlQueryRunner.select(projection)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult()).with(tqlWhereClauseFactory)
                .where(tql)
                .groupBy(TQLTables.TEST_RESULT_STATUS.name(),
                        TQLTables.TEST_RESULT_STATUS.color(),
                        TQLTables.TEST_RESULT_STATUS.i18nKey())
                .execute();

        // Runs on the complete list of groups returned by the query.
        StatusSummaryReportDTO.addPercentages(results);
        return results;
    }
}
