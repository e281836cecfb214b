/*
 * Counts test cases by creation date, bucketed by month, week or day. The TQL query returns the
 * year, month and day of year of each matching test case at its first major version. The rows are
 * grouped into a two-level map of year and period, and each bucket becomes one dated count. The
 * result is sorted oldest first.
 */
package com.briledex.testmanager.service.reports;

import static com.querydsl.core.types.Projections.bean;
import static java.util.stream.Collectors.groupingBy;

import com.zaldaria.tm4j.reports.dto.TestCasesCreatedOverTimeDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedOverTimeReportDTO;
import com.zaldaria.tm4j.reports.utils.ReportSettings;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCase;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.atlassian.activeobjects.tx.Transactional;
import com.querydsl.core.types.QBean;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.temporal.WeekFields;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestCasesCreatedOverTimeReport {

    /**
     * Only rows whose major version equals this value are queried, whereas the other reports
     * filter on the latest version instead.
     */
    private static final Integer FIRST_VERSION = 1;

    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public TestCasesCreatedOverTimeReport(TQLQueryRunner tqlQueryRunner) {
        this.tqlQueryRunner = tqlQueryRunner;
    }

    public List<TestCasesCreatedOverTimeReportDTO> build(String tql, ReportSettings.Period period) {

        QBean<TestCasesCreatedOverTimeDTO> projection = bean(TestCasesCreatedOverTimeDTO.class,
            TQLTables.TEST_CASE.createdOn().year().as("year"),
            TQLTables.TEST_CASE.createdOn().month().as("month"),
            TQLTables.TEST_CASE.createdOn().dayOfYear().as("dayOfYear")
        );

        List<TestCasesCreatedOverTimeDTO> results = tqlQueryRunner
            .select(projection)
            .from(TQLTables.TEST_CASE)
            .join(new TQLJoinBuilderForTestCase())
            .with(new TQLWhereClauseFactoryForTestCase())
            .where(tql)
            .addCondition(TQLTables.TEST_CASE.majorVersion().eq(FIRST_VERSION))
            .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()))
            .execute();

        // The outer key is a year; the inner key is a month number for MONTH, or a day of year for
        // WEEK and for every other period, and the loop below reads the keys back the same way.
        Map<Integer, Map<Integer, List<TestCasesCreatedOverTimeDTO>>> periodToTestCaseMap;

        // The first day of the week follows the JVM's default locale, so the same data can fall
        // into different weeks on servers with different locales.
        final WeekFields weekFields = WeekFields.of(Locale.getDefault());
        // A week is found from each creation date and keyed by the year and day of year of its
        // first day, so a week that spans New Year stays one bucket, dated on that first day.
        final Function<TestCasesCreatedOverTimeDTO, LocalDate> weekStart = testCase ->
            Year.of(testCase.getYear()).atDay(testCase.getDayOfYear()).with(weekFields.dayOfWeek(), 1);

        if (period == ReportSettings.Period.MONTH) {
            periodToTestCaseMap = results.stream()
                .collect(groupingBy(TestCasesCreatedOverTimeDTO::getYear, groupingBy(TestCasesCreatedOverTimeDTO::getMonth)));
        } else if (period == ReportSettings.Period.WEEK) {
            // With Monday-first weeks, a test case created on 2025-01-01, a Wednesday, has week
            // start 2024-12-30, so it lands under year 2024 and day 365.
            periodToTestCaseMap = results.stream()
                .collect(Collectors.groupingBy(testCase -> weekStart.apply(testCase).getYear(),
                    Collectors.groupingBy(testCase -> weekStart.apply(testCase).getDayOfYear())));
        } else {
            // Any period other than MONTH or WEEK, including null, buckets by calendar day.
            periodToTestCaseMap = results.stream()
                .collect(Collectors.groupingBy(TestCasesCreatedOverTimeDTO::getYear, Collectors.groupingBy(TestCasesCreatedOverTimeDTO::getDayOfYear)));
        }

        List<TestCasesCreatedOverTimeReportDTO> finalResult = new LinkedList<>();
        periodToTestCaseMap.forEach((year, mappings) -> {
            mappings.forEach((mapping, values) -> {
                TestCasesCreatedOverTimeReportDTO result = new TestCasesCreatedOverTimeReportDTO();
                result.setCount(values.size());
                LocalDate localDate;
                if (period == ReportSettings.Period.MONTH) {
                    // The month is read as 1 to 12, so year 2023 and month 7 give 2023-07-01; a
                    // value outside that range throws DateTimeException.
                    localDate = LocalDateTime.of(year, mapping, 1, 0, 0).toLocalDate();
                } else {
                    // A day, or a week's first day: e.g. year 2024 and day 60 give 2024-02-29.
                    localDate = Year.of(year).atDay(mapping);
                }
                result.setDate(localDate);
                finalResult.add(result);
            });
        });
        // The grouping maps are hash maps with no date order, so this sort alone puts the buckets
        // in chronological order.
        finalResult.sort(Comparator.comparing(TestCasesCreatedOverTimeReportDTO::getLocalDate));
        return finalResult;
    }


}
