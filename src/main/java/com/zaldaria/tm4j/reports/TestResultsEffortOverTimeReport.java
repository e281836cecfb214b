/*
 * Reports the total actual execution time of the test results matched by a TQL string, per period.
 * The query sums execution time per calendar day and drops results without an execution date. In
 * Java, each day is mapped to its period date through ExecutionDateReportUtils and formatted as a
 * string key. Day sums with the same key are added into one DTO, so the returned list has one
 * entry per period.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.ExecutionEffortOverTimeReportDTO;
import com.zaldaria.tm4j.reports.utils.ExecutionDateReportUtils;
import com.zaldaria.tm4j.reports.utils.ReportSettings;
import com.zaldaria.tm4j.reports.utils.ReportUtil;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.NumberExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TestResultsEffortOverTimeReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    public TestResultsEffortOverTimeReport(TQLQueryRunner tqlQueryRunner) {
        this(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsEffortOverTimeReport(TQLQueryRunner tqlQueryRunner,
                                           TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public List<ExecutionEffortOverTimeReportDTO> build(String tql, ReportSettings.Period period) {
        // The first column is rebuilt by getActualExpression when reading tuples, so both must
        // stay structurally identical for Tuple.get to find the value.
        Expression<?>[] paths = {
                getActualExpression(),
                TQLTables.TEST_RESULT.executionDate().year(),
                TQLTables.TEST_RESULT.executionDate().month(),
                TQLTables.TEST_RESULT.executionDate().dayOfMonth()};

        List<Tuple> results = tqlQueryRunner.select(paths)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .addCondition(TQLTables.TEST_RESULT.executionDate().isNotNull())
                .groupBy(
                        TQLTables.TEST_RESULT.executionDate().year(),
                        TQLTables.TEST_RESULT.executionDate().month(),
                        TQLTables.TEST_RESULT.executionDate().dayOfMonth())
                .execute();

        // The map is a HashMap, so the returned list is not in date order.
        return getExecutionEffortOverTimeReportDTOs(period, results);
    }

    private List<ExecutionEffortOverTimeReportDTO> getExecutionEffortOverTimeReportDTOs(ReportSettings.Period period, List<Tuple> results) {
        // Example: two days with sums 30 and null that fall in the same period give one DTO, with
        // actual 30 then 30 + 0 = 30.
        Map<String, ExecutionEffortOverTimeReportDTO> executionEffortOverTimeReportDTOMap = new HashMap<>();
        results.stream().forEach(result -> mapEffort(period, executionEffortOverTimeReportDTOMap, result));

        return new ArrayList<>(executionEffortOverTimeReportDTOMap.values());
    }

    private void mapEffort(ReportSettings.Period period, Map<String, ExecutionEffortOverTimeReportDTO> executionEffortOverTimeReportDTOMap, Tuple result) {
        // Days are merged by this formatted string, so any two days that map to the same period
        // date share one entry.
        String dateAsString = ReportUtil.formatDate(ExecutionDateReportUtils.getDateByPeriod(result, period));

        if (executionEffortOverTimeReportDTOMap.containsKey(dateAsString)) {
            updateEffort(result, executionEffortOverTimeReportDTOMap.get(dateAsString));
        } else {
            executionEffortOverTimeReportDTOMap.put(dateAsString, createEffort(result, dateAsString));
        }
    }

    private ExecutionEffortOverTimeReportDTO createEffort(Tuple result, String dateAsString) {
        ExecutionEffortOverTimeReportDTO executionEffortOverTimeReportDTO = new ExecutionEffortOverTimeReportDTO();
        executionEffortOverTimeReportDTO.setActual(getValueOrZero(result.get(getActualExpression())));
        executionEffortOverTimeReportDTO.setDate(dateAsString);
        return executionEffortOverTimeReportDTO;
    }

    /**
     * SUM yields null when every execution time in a day is null; such a day counts as 0.
     */
    private Long getValueOrZero(Long value) {
        if (value == null) {
            return 0L;
        }
        return value;
    }

    private void updateEffort(Tuple result, ExecutionEffortOverTimeReportDTO executionEffortOverTimeReportDTO) {
        // getActual is non-null here because createEffort always stores a value, possibly 0.
        executionEffortOverTimeReportDTO.setActual(executionEffortOverTimeReportDTO.getActual() + getValueOrZero(result.get(getActualExpression())));
    }

    private NumberExpression<Long> getActualExpression() {
        return TQLTables.TEST_RESULT.executionTime().sum().as("actual");
    }

}
