/*
 * Static helpers for KQL values and field names. normalizeFieldName writes a name the way KqlQuery
 * reads it back, and the is... checks classify a value's text. The convert methods and parseDate
 * move between a day and the text of a point in time. Both convert methods share the DATE_TIME
 * format with parseDate, so their output parses back.
 */
package com.zaldaria.atm.kqlfilter;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Helpers for writing KQL from other input and reading its values back.
 */
public final class KqlUtils {

    private static final Pattern PLAIN_FIELD_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private KqlUtils() {
    }

    /**
     * A field name that is one word stays as it is ("estimatedTime"); any other, such as a custom
     * field called "Test type", is put between double quotes, the way KQL writes it.
     */
    public static String normalizeFieldName(String fieldName) {
        String name = fieldName.trim();
        // Outer quotes are removed first, so a name that is already quoted is not quoted twice; a
        // lone " is too short to count.
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        // Inner quotes are escaped for KqlReader.readQuoted, so Test "A" becomes "Test \"A\"".
        return PLAIN_FIELD_NAME.matcher(name).matches() ? name : "\"" + name.replace("\"", "\\\"") + "\"";
    }

    /**
     * True for a day written as yyyy-MM-dd, e.g. 2020-02-29.
     */
    public static boolean isDateValue(String value) {
        try {
            // Strict ISO day, so an impossible date such as 2020-02-30 gives false.
            LocalDate.parse(value.trim());
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    public static boolean isNumberValue(String value) {
        // "-12" and "3.5" match; "+1", ".5" and "1e3" do not.
        return NUMBER.matcher(value.trim()).matches();
    }

    /**
     * "2020-01-31" gives "2020-01-31 00:00:00.000".
     */
    public static String convertDateToBeginningOfDay(String date) {
        return LocalDate.parse(date.trim()).atStartOfDay().format(DATE_TIME);
    }

    /**
     * "2020-01-31" gives "2020-01-31 23:59:59.999".
     */
    public static String convertDateToEndOfDay(String date) {
        // LocalTime.MAX has nanoseconds, and the SSS pattern cuts them to .999.
        return LocalDate.parse(date.trim()).atTime(LocalTime.MAX).format(DATE_TIME);
    }

    /**
     * Reads a day (yyyy-MM-dd, taken at its beginning) or a time as the convert methods write it.
     */
    public static Date parseDate(String value) {
        try {
            // A plain day takes the first branch. Anything else must match DATE_TIME exactly, e.g.
            // "2020-01-31 23:59:59.999".
            return isDateValue(value) ? Timestamp.valueOf(LocalDate.parse(value.trim()).atStartOfDay())
                    : Timestamp.valueOf(LocalDateTime.parse(value.trim(), DATE_TIME));
        } catch (DateTimeParseException e) {
            // Callers get the same exception type as for a malformed query.
            throw new InvalidQueryException("Invalid date: " + value);
        }
    }
}
