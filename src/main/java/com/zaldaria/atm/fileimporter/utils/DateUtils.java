/*
 * Static date helpers built on Calendar and Joda-Time: reading the current UTC wall time, filling
 * in a missing year, and shifting a local time into UTC.
 */
package com.zaldaria.atm.fileimporter.utils;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class DateUtils {

  public static Date getCurrentUTCDate() {

      DateTimeZone zone = DateTimeZone.UTC;

      DateTime dateTime = DateTime.now(zone);

      // The returned Date's local fields show the current UTC clock time, so its instant is offset
      // by the JVM's zone.
      return dateTime.toLocalDateTime().toDate();
  }

  public static Date fixMissingYear(Date parsedDate) {

    Calendar calendar = Calendar.getInstance();

    calendar.setTime(parsedDate);

    int year = calendar.get(Calendar.YEAR);

    // 1970 is treated as a missing year because a year-less pattern parses to the epoch year;
    // month, day and time are kept.
    if (year == 1970) {

        calendar.set(Calendar.YEAR, getCurrentYear());

        parsedDate = calendar.getTime();
    }

    return parsedDate;

  }

  private static int getCurrentYear() {

    Calendar calendar = Calendar.getInstance();

    int year = calendar.get(Calendar.YEAR);

    return year;

  }

  public static Date fromUTCToLocalTime(Date date) {
        return new LocalDateTime(date).toDateTime(DateTimeZone.UTC).toDate();
  }
}
