/*
 * Static helpers for report output: date text, percentages and two-decimal text. The date
 * pattern's XXX writes the offset with a colon and gives Z at zero offset instead of +00:00.
 */
package com.zaldaria.tm4j.reports.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportUtil {

    /**
     * ISO 8601 with milliseconds and the server's offset, e.g. 2024-03-05T14:30:00.000+01:00. Its
     * first part is what the report DTOs parse back with yyyy-MM-dd'T'HH:mm:ss.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /**
     * A null date gives null, so an unset date stays unset in the report.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        // SimpleDateFormat is not thread-safe, so a new one is made per call.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * Share of value in total, in percent: 1 of 4 gives 25.0. A total of 0 gives 0.
     */
    public static Float getPercentage(long value, long total) {
        if (total == 0) {
            return 0F;
        }
        // Multiplying by 100F turns the arithmetic into float before dividing, so 1 of 3 gives
        // about 33.333332 rather than the 0 of integer division.
        return value * 100F / total;
    }

    /**
     * Two decimal places, rounded half up, with a dot whatever the locale: 33.3333 gives "33.33".
     * The text parses back with Float.parseFloat.
     */
    public static String fixed(Float value) {
        // Going through value.toString keeps the float's short decimal text, so 1.005F rounds to
        // 1.01 rather than the 1.00 its binary value would give. A null value throws
        // NullPointerException, and NaN throws NumberFormatException.
        return new BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
