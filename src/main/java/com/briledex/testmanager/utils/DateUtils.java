/*
 * Date helpers that shift between UTC and the JVM's default time zone, replace a 1970 year with
 * the current one, and format dates with a fixed ISO-like pattern.
 */
package com.briledex.testmanager.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class DateUtils {

    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static Date getCurrentUTCDate() {
        // Takes the current UTC wall-clock time and re-reads it in the default zone, so on a UTC+2
        // server at 10:00 UTC the result prints as 10:00 local.
        return DateTime.now(DateTimeZone.UTC).toLocalDateTime().toDate();
    }

    //If year is missing in input date, change it with current year
    public static Date fixMissingYear(Date parsedDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsedDate);
        int year = calendar.get(Calendar.YEAR);
        if (year == 1970) {
            calendar.set(Calendar.YEAR, getCurrentYear());
            parsedDate = calendar.getTime();
        }
        return parsedDate;
    }

    private static int getCurrentYear() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);
    }

    public static Date fromUTCToLocalTime(Date date) {
        return new LocalDateTime(date).toDateTime(DateTimeZone.UTC).toDate();
    }

    public static String toDefaultFormat(Date date) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
        // trailing Z is a literal, while the time shown is in the default zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
        return dateFormat.format(date);
    }
}
