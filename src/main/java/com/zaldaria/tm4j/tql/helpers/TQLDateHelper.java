/*
 * Moves a date to the first or last millisecond of its day. It formats the date without a zone and
 * reparses that text with Joda-Time in the default zone.
 */
package com.zaldaria.tm4j.tql.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

public class TQLDateHelper {
    public static Date beginningOfDay(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return DateTime.parse(simpleDateFormat.format(date)).withTimeAtStartOfDay().toDate();
    }

    public static Date endOfDay(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // For example, a time of 14:30:05 becomes 23:59:59.999 on the same day.
        return DateTime.parse(simpleDateFormat.format(date)).withTime(23, 59, 59, 999).toDate();
    }
}
