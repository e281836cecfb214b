package com.zaldaria.tm4j.reports.utils;

import com.querydsl.core.Tuple;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Date;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;

public class ExecutionDateReportUtils {

    /**
     * Joins year, month and a period-chosen day (for WEEK, those of the week's Monday) without zero padding, so month 3 gives "-3-", and
     * parses it as yyyy-MM-dd. A null period acts like MONTH.
     */
    public static Date getDateByPeriod(Tuple t, ReportSettings.Period period) {
        // SimpleDateFormat is not thread-safe, so a new one is made per call.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            if (period != null && period.equals(ReportSettings.Period.WEEK)) {
                LocalDate monday = mondayOfTheWeek(t);
                return simpleDateformat.parse(monday.getYear() + "-" + monday.getMonthValue() + "-" + monday.getDayOfMonth());
            }
            Integer dayOfMonth = getDayOfMonth(t, period);
            String date = t.get(TEST_RESULT.executionDate().year()) +
                    "-" + t.get(TEST_RESULT.executionDate().month()) +
                    "-" + dayOfMonth;
            return simpleDateformat.parse(date);
        } catch (ParseException e) {
            // Wrapped unchecked so callers need not handle ParseException.
            throw new RuntimeException(e);
        }
    }

    private static Integer getDayOfMonth(Tuple t, ReportSettings.Period period) throws ParseException {
        if (period == null || period.equals(ReportSettings.Period.MONTH)) {
            return firstDayOfTheMonth();
        } else if (period.equals(ReportSettings.Period.WEEK)) {
            return firstDayOfTheWeek(t);
        } else {
            return Integer.valueOf(t.get(TEST_RESULT.executionDate().dayOfMonth()).toString());
        }
    }

    private static Integer firstDayOfTheMonth() {
        return 1;
    }

    private static Integer firstDayOfTheWeek(Tuple t) {
        // Only the day number of the week's Monday is kept.
        return mondayOfTheWeek(t).getDayOfMonth();
    }

    private static LocalDate mondayOfTheWeek(Tuple t) {
        LocalDate localDateTime = LocalDate
                .of(Integer.valueOf(t.get(TEST_RESULT.executionDate().year()).toString()),
                        Integer.valueOf(t.get(TEST_RESULT.executionDate().month()).toString()),
                        Integer.valueOf(t.get(TEST_RESULT.executionDate().dayOfMonth()).toString()));
        // Moves to Monday of the same Monday-to-Sunday week.
        return localDateTime.with(DayOfWeek.MONDAY);
    }
}
