/*
 * Formats dates, custom field values, durations and text for export output. Most date methods go
 * through formateDate, which always prints in UTC; the string-taking variants first parse with a
 * fixed pattern and wrap any ParseException in a RuntimeException. Each call builds its own
 * SimpleDateFormat, so no formatter is shared between calls. The text helpers return null for null
 * input.
 */
package com.zaldaria.atm.fileimporter;

import com.zaldaria.atm.fileimporter.elements.CustomFieldElement;
import com.zaldaria.atm.fileimporter.elements.TestScriptStepElement;
import com.zaldaria.atm.fileimporter.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ValuesFormatter {

    /**
     * Used both for output and as the parse pattern in formatPrettyDateTime(String); z prints a
     * zone name.
     */
    public static final String DATE_TIME_DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss z";
    public static final String DATE_TIME_DEFAULT_FORMAT_PRETTY = "MM/dd/yyyy HH:mm:ss";
    public static final String DATE_DEFAULT_FORMAT_PRETTY = "MM/dd/yyyy";
    public static final String DATE_DEFAULT_FORMAT = "yyyy-MM-dd";
    public static final String DATE_HOURS_MINUTES_FORMAT = "yyyy-MM-dd HH:mm";
    public static final String UTC = "UTC";

    /**
     * Shifts the date through DateUtils.fromUTCToLocalTime first, then prints the result in UTC
     * like the other formatters.
     */
    public String formatDateTimeFromUTC(Date date) {
        return formateDate(DateUtils.fromUTCToLocalTime(date), DATE_TIME_DEFAULT_FORMAT);
    }

    public String formatDateTime(Date date) {
        return formateDate(date, DATE_TIME_DEFAULT_FORMAT);
    }

    public String formatPrettyDateTime(Date date) {
        return formateDate(date, DATE_TIME_DEFAULT_FORMAT_PRETTY);
    }

    /**
     * The input must match DATE_TIME_DEFAULT_FORMAT including its zone, and is reprinted in UTC in
     * the pretty pattern.
     */
    public String formatPrettyDateTime(String dateString) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_DEFAULT_FORMAT);
        Date date;
        try {
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        return formateDate(date, DATE_TIME_DEFAULT_FORMAT_PRETTY);
    }

    public String formatDate(Date date) {
        return formateDate(date, DATE_DEFAULT_FORMAT);
    }

    /**
     * The first formatter has no zone set, so it uses the JVM default; that minute-level text is
     * reparsed as a LocalDateTime and has the offset in minutes subtracted, so -180 adds 180
     * minutes and turns 22:30 into 01:30 of the next day, while 120 takes off 120 minutes. Only
     * the date part is returned.
     */
    public String formatDateWithTimezone(Date date, int timeZoneOffset) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_HOURS_MINUTES_FORMAT);

        String utc = simpleDateFormat.format(date);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_HOURS_MINUTES_FORMAT);
        LocalDateTime dateTime = LocalDateTime.parse(utc, formatter);

        dateTime = timeZoneOffset < 0 ? dateTime.plusMinutes(timeZoneOffset*-1) : dateTime.minusMinutes(timeZoneOffset);

        return dateTime.format(DateTimeFormatter.ofPattern(DATE_DEFAULT_FORMAT));
    }

    public String formatPrettyDate(Date date) {
        return formateDate(date, "MM/dd/yyyy");
    }

    /**
     * Parsed in the JVM default zone but printed in UTC, whereas the next method also prints in
     * the default zone.
     */
    public String formatPrettyDate(String dateString) {
        Date date = convertStringToDate(dateString);

        return formateDate(date, "MM/dd/yyyy");
    }

    public String formatPrettyDateWithNoTimeZoneConversion(String dateString) {
        Date date = convertStringToDate(dateString);

        return new SimpleDateFormat("MM/dd/yyyy").format(date);
    }

    /**
     * The type is compared as text against the CustomFields names; DECIMAL uses an English locale
     * so the separator is a dot, e.g. 3.14159 gives "3.14", and any other type returns the raw
     * value.
     */
    public String formatCustomField(CustomFieldElement customField) {
        if(customField.getType().equals("CHECKBOX")) {
            return customField.getBooleanValue() ? "Yes" : "No";
        }
        else if(customField.getType().equals("DATE")) {
            return formatPrettyDateWithNoTimeZoneConversion(customField.getValue());
        }
        else if(customField.getType().equals("DECIMAL")) {
            return String.format(Locale.ENGLISH, "%.2f", customField.getDecimalValue());
        }

        return customField.getValue();
    }

    /**
     * Returns "-" for null or zero; otherwise hours appear only when nonzero and minutes whenever
     * either is, so 5400000 gives "1h 30m", 3600000 gives "1h 0m", and anything under 60000 gives
     * an empty string. Non-numeric input throws NumberFormatException.
     */
    public String longTimeFriendlyFormat(String millisString) {

        if(millisString == null) {
            return "-";
        }

        Long timeInMillis = Long.parseLong(millisString);

        if(timeInMillis == 0) {
            return "-";
        }

        String longTime = "";

        Long hours = calculateHours(timeInMillis);
        if(hours > 0) {
            longTime = hours + "h ";
        }

        Long minutes = calculateMinutes(timeInMillis);
        if(minutes > 0 || hours > 0) {
            longTime = longTime.concat(minutes + "m ");
        }

        return longTime.trim();
    }

    /**
     * Sorts the given list in place, ascending by step index.
     */
    public void sortStepsByIndex(List<TestScriptStepElement> steps) {
        Collections.sort(steps, new Comparator<TestScriptStepElement>() {
            @Override
            public int compare(final TestScriptStepElement o1, final TestScriptStepElement o2) {
                return o1.getIndex().compareTo(o2.getIndex());
            }
        });
    }

    public String escapeText(String text) {
        if(text == null) {
            return null;
        }
        return StringEscapeUtils.escapeXml11(text);
    }

    public String parseHTMLFragment(String text) {
        if(text == null) {
            return null;
        }
        // Jsoup wraps the fragment in a document body and normalizes it, so unclosed tags come
        // back closed in the returned inner HTML.
        Document result = Jsoup.parseBodyFragment(text);
        return result.body().html();
    }

    private String formateDate(Date date, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(UTC));
        return simpleDateFormat.format(date);
    }

    private Long calculateHours(Long timeInMillis) {
        // Long division already truncates, so floor changes nothing: 5400000 / 3600000 is 1.
        Double hours = Math.floor(timeInMillis / (1000*60*60));
        return hours.longValue();
    }

    private Long calculateMinutes(Long timeInMillis) {
        // Minutes left after whole hours: 5400000 / 60000 is 90, and 90 % 60 is 30.
        Double minutes = Math.floor((timeInMillis / (1000*60)) % 60);
        return minutes.longValue();
    }

    private Date convertStringToDate(String dateString) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_DEFAULT_FORMAT);

        try {
            return formatter.parse(dateString);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
