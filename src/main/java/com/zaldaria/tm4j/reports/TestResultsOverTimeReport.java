/*
 * Counts the test results matched by a TQL string per status and execution day, then folds the
 * days into periods with one ExecutionOverTimeReportDTO per status. The query groups by status
 * name, color and i18n key plus the date parts, and drops results without an execution date. Each
 * tuple becomes a StatusReportDTO, and its getKey picks the map entry. That entry's groupDate then
 * receives the tuple's period date and count.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.ExecutionOverTimeReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.utils.ExecutionDateReportUtils;
import com.zaldaria.tm4j.reports.utils.ReportSettings;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TestResultsOverTimeReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;


    public TestResultsOverTimeReport(TQLQueryRunner tqlQueryRunner) {
        this(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsOverTimeReport(TQLQueryRunner tqlQueryRunner,
                                     TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public List<ExecutionOverTimeReportDTO> build(String tql, ReportSettings.Period period) {
        // The count expression is rebuilt in Tuple.get, so it must stay identical to this one. The
        // three status columns are repeated in the GROUP BY so that they can be selected alongside
        // the count.
        Expression<?>[] paths = {
                TQLTables.TEST_RESULT_STATUS.name(),
                TQLTables.TEST_RESULT_STATUS.color(),
                TQLTables.TEST_RESULT_STATUS.i18nKey(),
                TQLTables.TEST_RESULT.executionDate().year(),
                TQLTables.TEST_RESULT.executionDate().month(),
                TQLTables.TEST_RESULT.executionDate().dayOfMonth(),
                TQLTables.TEST_RESULT_STATUS.name().count()};

        List<Tuple> results = tqlQueryRunner.select(paths)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .addCondition(TQLTables.TEST_RESULT.executionDate().isNotNull())
                .groupBy(
                        TQLTables.TEST_RESULT_STATUS.name(),
                        TQLTables.TEST_RESULT_STATUS.color(),
                        TQLTables.TEST_RESULT_STATUS.i18nKey(),
                        TQLTables.TEST_RESULT.executionDate().year(),
                        TQLTables.TEST_RESULT.executionDate().month(),
                        TQLTables.TEST_RESULT.executionDate().dayOfMonth()
                ).execute();

        return groupAllDatesByStatus(results, period);
    }

    private List<ExecutionOverTimeReportDTO> groupAllDatesByStatus(
            List<Tuple> results,
            ReportSettings.Period period
    ) {
        // Tuples whose statuses give the same key share one DTO, created on first sight. A HashMap
        // gives no order to the returned list.
        Map<String, ExecutionOverTimeReportDTO> map = new HashMap<>();
        results.forEach(tuple -> {
            StatusReportDTO status = createStatusForTuple(tuple);
            if (!map.containsKey(status.getKey())) {
                map.put(status.getKey(), new ExecutionOverTimeReportDTO(status));
            }
            ExecutionOverTimeReportDTO executionOverTimeReportDTO = map.get(status.getKey());
            // Several days in the same period reach the same DTO with the same period date; how
            // their counts combine is decided by groupDate.
            executionOverTimeReportDTO.groupDate(
                    ExecutionDateReportUtils.getDateByPeriod(tuple, period),
                    tuple.get(TQLTables.TEST_RESULT_STATUS.name().count())
            );
        });
        return new ArrayList<>(map.values());
    }

    /**
     * Copies only the three status columns that the query groups by.
     */
    private StatusReportDTO createStatusForTuple(Tuple tuple) {
        StatusReportDTO status = new StatusReportDTO();
        status.setName(tuple.get(TQLTables.TEST_RESULT_STATUS.name()));
        status.setColor(tuple.get(TQLTables.TEST_RESULT_STATUS.color()));
        status.setI18nKey(tuple.get(TQLTables.TEST_RESULT_STATUS.i18nKey()));
        return status;
    }

}
